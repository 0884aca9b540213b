/*
 * Adapts the generic tag to two kinds of data: a Contact, whose validity, label and photo it
 * reports, and a RemoteSearchData, shown as a pending search with a match count. Each override
 * reads getData() and branches on its runtime type, and falls back to BaseTag for any other data.
 * Setting remote search data installs a selection listener and then starts the search. Picking a
 * contact replaces the data with that contact and notifies a change, so the tag moves from the
 * search branch to the contact branch of every override.
 */
package com.garrobex.widget.tags.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchDetailsView;

/**
 * Displays a tag for a contact
 */
public class ContactTag extends BaseTag {

    /**
     * Default contact picture, scaled once and shared by every ContactTag; it keeps the width and
     * height of the first getScaledDefaultPhoto call that created it.
     */
    private static Bitmap defaultBitmap = null;

    @Override
    protected boolean isValid() {
        Object data = getData();
        if (data instanceof Contact) {
            Contact contact = (Contact)data;
            return contact.isValid();
        } else if (data instanceof RemoteSearchData) {
            // Remote search data counts as invalid until a selection replaces it with a Contact
            // through setData.
            return false;
        }

        return super.isValid();
    }

    @Override
    protected String getLabel() {
        Object data = getData();
        String label;
        if (data instanceof Contact) {

            Contact contact = (Contact)data;
            label = contact.getLabel();

        } else if (data instanceof RemoteSearchData) {

            RemoteSearchData searchData = (RemoteSearchData)data;
            label = searchData.getHeaderText(getContext());

        } else {
            label = super.getLabel();
        }

        return label;
    }

    @Override
    public int getBackgroundResource() {
        return super.getBackgroundResource();
    }

    @Override
    protected Bitmap getBitmapForSize(int width, int height) {
        Object data = getData();
        if (data instanceof RemoteSearchData) {
            RemoteSearchData searchData = (RemoteSearchData)data;
            // Without results nothing is drawn; the later Contact check also fails for this data,
            // so the method returns null.
            if (searchData.hasResults()) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                int matchCount = searchData.getMatchCount();

                String matchCountString = String.valueOf(matchCount);

                Paint paint = new Paint();
                // A positive match count gets the remote icon background colour; a count of zero
                // or less gets the error colour.
                if (matchCount > 0) {
                    paint.setColor(getContext().getResources().getColor(TagResources.color.tags_contacttag_remote_icon_background));
                } else {
                    paint.setColor(getContext().getResources().getColor(TagResources.color.tags_basetag_error_color));
                }

                canvas.drawRect(0, 0, width, height, paint);

                TextPaint textPaint = new TextPaint(getPaint());
                textPaint.setColor(getContext().getResources().getColor(android.R.color.white));
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);

                // Centres the count horizontally: for a width of 40 and text 12 pixels wide, x =
                // (40 - 12) / 2 = 14.
                float x = (width - textPaint.measureText(matchCountString)) / 2;
                float y = measureBaseline(textPaint, height);

                canvas.drawText(matchCountString, x, y, textPaint);

                return bitmap;
            }
        }

        if (data instanceof Contact) {
            Contact contact = (Contact)data;
            // Only a usable contact without a photo URI gets the default picture here; a usable
            // contact with a photo is loaded through getBitmapUri and decodeUri instead.
            if (contact.isUsable() && contact.getPhotoUri() == null) {
                return getScaledDefaultPhoto(width, height);
            }

        }

        return null;
    }

    @Override
    protected Uri getBitmapUri() {
        Object data = getData();
        if (data instanceof Contact) {
            Contact contact = (Contact)data;

            // Unusable contacts fall back to the base URI, so their own photo URI is never
            // requested.
            if (contact.isUsable()) {
                return contact.getPhotoUri();
            }
        }
        return super.getBitmapUri();
    }

    private boolean hasDefaultPhoto() {
        Object data = getData();
        if (data instanceof Contact) {
            Contact contact = (Contact)data;
            return contact.isUsable();
        }
        return false;
    }

    @Override
    protected Bitmap decodeUri(Uri uri) {

        Bitmap bitmap = super.decodeUri(uri);

        // If the URI can't be decoded, a usable contact still shows the default picture rather
        // than nothing.
        if (bitmap == null && hasDefaultPhoto()) {
            bitmap = loadDefaultPhoto();
        }

        return bitmap;
    }

    @Override
    public View createCustomView() {
        View customView;
        Object data = getData();
        if (data instanceof RemoteSearchData) {
            RemoteSearchDetailsView detailsView = new RemoteSearchDetailsView(getContext(), null, this);
            detailsView.setData((RemoteSearchData) data);
            detailsView.setReadOnly(isReadOnly());
            customView = detailsView;
        } else {
            customView = super.createCustomView();
        }

        return customView;
    }

    @Override
    public void setData(Object data) {
        // unregister old listener
        if (getData() != null) {
            if (getData() instanceof RemoteSearchData) {
                ((RemoteSearchData) getData()).setStateListener((RemoteSearchData.SelectionListener) null);
            }
        }

        super.setData(data);

        // set new listener
        if (data != null) {
            if (data instanceof RemoteSearchData) {
                RemoteSearchData searchData = (RemoteSearchData) data;
                // Selecting a contact re-enters setData, which clears this listener from the
                // search data, and notifyChanged then reports the new data.
                searchData.setStateListener(new RemoteSearchData.SelectionListener() {
                    @Override
                    public void onContactSelected(Contact contact) {
                        setData(contact);
                        notifyChanged();
                    }
                });
                // The search starts only after the listener is set, so a selection made from its
                // results reaches this tag.
                searchData.startSearch(getSupportedFlags());
            }
        }
    }

    Bitmap getScaledDefaultPhoto(int width, int height) {
        if (defaultBitmap == null) {
            defaultBitmap = Bitmap.createScaledBitmap(loadDefaultPhoto(), width, height,
                    false);
        }
        return defaultBitmap;
    }

    private Bitmap loadDefaultPhoto() {
        return BitmapFactory.decodeResource(getContext().getResources(),
                TagResources.drawable.tags_ic_contact_picture);
    }
}
