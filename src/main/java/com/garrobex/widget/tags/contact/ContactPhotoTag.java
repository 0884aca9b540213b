package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.widget.tags.ListItemView;
import com.garrobex.widget.tags.LoadingIndicator;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.internal.CircleDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the display of contact details with a photo
 */
public class ContactPhotoTag extends ListItemView {

    private Contact contact;

    /**
     * Read from a dimension resource on the first photo load and shared by every instance; 0 means
     * it has not been read yet.
     */
    private static int thumbnailSize;

    private boolean darkTheme = false;
    private boolean swapImageViews = false;

    /// The rotate animator instance if available
    private LoadingIndicator rotateAnimator;

    /**
     * A null frame ends the busy animation: the animator is stopped and the photo slot is hidden.
     * Any other frame replaces the photo slot's image.
     */
    private final LoadingIndicator.BitmapListener rotateListener = new LoadingIndicator.BitmapListener() {

        @Override
        public void onFrame(Bitmap bmp) {

            if (bmp == null) {

                if (ContactPhotoTag.this.rotateAnimator != null) {

                    ContactPhotoTag.this.rotateAnimator.stop();
                }

                getRightImageView().setVisibility(View.GONE);
            } else {

                getRightImageView().setImageBitmap(bmp);
            }
        }
    };

    public ContactPhotoTag(Context context) {
        this(context, null);
    }

    public ContactPhotoTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContact(Contact contact) {

        this.contact = contact;
        update();
    }

    public Contact getContact() {

        return contact;
    }

    /**
     * Set the visual customisation to be the dark theme
     *
     * @param darkTheme Whether to show views in dark theme or not
     */
    public void setDarkTheme(boolean darkTheme) {

        this.darkTheme = darkTheme;

        if (contact != null) {

            update();
        }
    }

    /**
     * Get whether we're displaying in the dark theme
     *
     * @return <c>true</c> if in the dark theme, <c>false</c> if in light theme
     */
    public boolean getDarkTheme() {

        return this.darkTheme;
    }

    /**
     * Sets the rotate animator instance for when the contact is busy.
     *
     * @param rotateAnimator The instance to set
     */
    public void setRotateAnimator(LoadingIndicator rotateAnimator) {

        // The listener is added each time a non-null animator is set. Passing null only clears the
        // reference.
        this.rotateAnimator = rotateAnimator;

        if (this.rotateAnimator != null) {

            this.rotateAnimator.addListener(rotateListener);
        }
    }

    /**
     * Gets the placeholder or default highlight.
     *
     * @param resourceId The resource ID of the drawable
     * @return Drawable Placeholder drawable
     */
    protected Drawable createPlaceholderDrawable(int resourceId) {

        CircleDrawable placeHolderDrawable = new CircleDrawable(getResources(), resourceId);
        placeHolderDrawable.setBorderEnabled(true);
        placeHolderDrawable.setBorderWidth(getResources().getDimension(TagResources.dimen.tags_contactlistitem_border_width));
        return placeHolderDrawable;
    }

    /**
     * Creates a drawable for a bitmap
     *
     * @param bitmap The bitmap
     * @return Drawable Drawable in circle format
     */
    protected Drawable createBitmapDrawable(Bitmap bitmap) {

        CircleDrawable bitmapDrawable = new CircleDrawable(bitmap);
        bitmapDrawable.setBorderEnabled(true);
        bitmapDrawable.setBorderWidth(getResources().getDimension(TagResources.dimen.tags_contactlistitem_border_width));
        return bitmapDrawable;
    }

    /**
     * Show the placeholder photo for this contact
     */
    private void showPlaceholderPhoto() {

        getRightImageView().setImageDrawable(createPlaceholderDrawable(TagResources.drawable.tags_ic_contact_picture));
        getRightImageView().setVisibility(View.VISIBLE);
    }

    /**
     * Update contact fields
     */
    protected void update() {

        // Default to invisible
        getRightImageView().setVisibility(View.GONE);
        // Both image views start hidden so that each branch below decides the photo slot's
        // visibility again.
        getLeftImageView().setVisibility(View.GONE);
        setTitle(getContactName());
        setDescription(getContactDescription());
        setInformation(getContactInformation());
        setStatus(getContactStatus());

        // Apply the theme
        if (getDarkTheme()) {

            applyDarkTheme();
        }

        // Busy animation takes precedence
        if (contact.isBusy() && rotateAnimator != null) {

            rotateAnimator.start();
            getRightImageView().setVisibility(View.VISIBLE);
        } else {

            // Stopped so that late frames cannot overwrite the photo shown below.
            if (rotateAnimator != null) {

                rotateAnimator.stop();
            }

            // Show the photo
            Uri photoUri = getContactPhotoUri();

            if (photoUri != null) {

                try {

                    InputStream in = getContext().getContentResolver().openInputStream(photoUri);

                    if (in == null) {

                        showPlaceholderPhoto();
                    } else {

                        // Check thumbnail size
                        if (thumbnailSize == 0) {

                            thumbnailSize = getContext().getResources().getDimensionPixelSize(TagResources.dimen.tags_email_contact_list_item_photo_size);
                        }

                        // Load the bitmap
                        Bitmap bitmap;

                        try {

                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {

                            try {

                                in.close();
                            } catch (IOException ignored) {
                            }
                        }

                        if (bitmap == null) {

                            showPlaceholderPhoto();
                        } else {

                            // Crop small non-square bitmaps to a square
                            int height = bitmap.getHeight();
                            int width = bitmap.getWidth();

                            // Only non-square images whose short side is at most twice
                            // thumbnailSize are centre-cropped to a square. With thumbnailSize 40,
                            // a 100x60 image becomes 60x60. A 300x200 image is kept as is, and
                            // square images are never cropped.
                            if (height != width && Math.min(height, width) <= thumbnailSize * 2) {

                                int sideSize = Math.min(height, width);
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, sideSize, sideSize);
                            }

                            getRightImageView().setImageDrawable(createBitmapDrawable(bitmap));
                            getRightImageView().setVisibility(View.VISIBLE);
                        }
                    }
                } catch (FileNotFoundException e) {

                    // A URI that cannot be opened falls back to the placeholder, just like a null
                    // stream or an undecodable image.
                    showPlaceholderPhoto();
                }
            } else if (contact.isUsable()) {

                // A usable contact without a photo gets the placeholder. Otherwise the slot stays
                // visible but empty, so it still takes up its space.
                showPlaceholderPhoto();
            } else {

                getRightImageView().setImageDrawable(null);
                getRightImageView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Get the name of the contact
     *
     * @return The name of the contact
     */
    protected String getContactName() {

        return contact.getName();
    }

    /**
     * Get the description for the tag
     *
     * @return The description
     */
    protected String getContactDescription() {

        return "";
    }

    /**
     * Get the information text for the tag
     *
     * @return The information
     */
    protected CharSequence getContactInformation() {

        return "";
    }

    /**
     * Get the status text for the tag
     *
     * @return The status
     */
    protected String getContactStatus() {

        return "";
    }

    /**
     * Get the photo URI
     *
     * @return The photo URI
     */
    protected Uri getContactPhotoUri() {

        return contact.getPhotoUri();
    }

    /**
     * Set whether to swap image views
     *
     * @param swap Whether to swap image views
     */
    public void setSwapImageViews(boolean swap) {

        swapImageViews = swap;
    }

    /**
     * Get whether image view are swapped or not
     *
     * @return Whether image view are swapped or not
     */
    public boolean getSwapImageViews() {

        return swapImageViews;
    }

    /**
     * When swapped, every call in this class that targets one image view lands on the other. Calls
     * through super are not swapped.
     */
    @Override
    public ImageView getLeftImageView() {

        return (swapImageViews ? super.getRightImageView() : super.getLeftImageView());
    }

    @Override
    public ImageView getRightImageView() {

        return (swapImageViews ? super.getLeftImageView() : super.getRightImageView());
    }
}
