/*
 * Draws one tag into a bitmap drawable: a background resource, an optional image drawn through
 * CircleDrawable, and a label ellipsized to fit the allowed width. initialize must run first,
 * because drawing reads the context, the copied paint and the TagLayout it stores. getDrawable
 * picks the image through loadBitmap, sizes the tag, records whether the label was cut and how
 * wide it would need to be, then calls drawTag. updateWidth later uses those records to decide
 * whether a width change needs a redraw. When the data is a BaseTagData, its state changes are
 * passed on to the ChangeListener.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garrobex.widget.tags.internal.CircleDrawable;
import com.garrobex.widget.tags.internal.contacts.RemoteQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

public class BaseTag {
    Bitmap cachedBitmap;
    Context mContext;
    TextPaint paint;
    int availableWidth;
    TagLayout layout;

    private boolean readOnly = false;
    private boolean attached = false;

    /**
     * Width the tag would need to show its full label, set by getDrawable. It stays -1 until the
     * first draw, so updateWidth cannot report a shortfall before then.
     */
    private int requiredWidth = -1;
    private boolean truncated = false;
    private Object data;

    private ChangeListener changeListener = null;
    /**
     * setData attaches this to BaseTagData instances, so their state changes reach changeListener
     * through notifyChanged.
     */
    private final BaseTagData.StateListener dataListener = new BaseTagData.StateListener() {
        @Override
        public void onStateChanged() {
            notifyChanged();
        }
    };

    /**
     * Sizing shared by drawing code. height is the image size and the inner height of the tag,
     * spacing is the extra band added above and below it, and textSize replaces the paint's size.
     */
    public static class TagLayout {
        public int height;
        public int paddingRight;
        public int paddingLeft;
        public int spacing;
        public float textSize;
        public int layoutDirection;
        public boolean darkBackground;
    }

    public static interface DeleteListener {
       void onDelete(BaseTag tag);
    }

    public static interface DeleteClickSource {
        void setOnDeleteClickListener(DeleteListener listener);
    }

    public static interface ClickListener {
        void onClick();
    }

    public interface ChangeListener {
        public void onChanged(BaseTag tag);
    }

    /**
     * Must run before getDrawable, which needs a non-null layout. The paint is copied, so the text
     * size and colour set later do not touch the caller's paint; a null paint starts from a
     * default TextPaint.
     */
    public void initialize(Context context, Object data, TextPaint paint, int availableWidth, TagLayout layout) {
        mContext = context;
        setData(data);
        if(paint == null) {
            this.paint = new TextPaint();
        } else {
            this.paint = new TextPaint(paint);
        }
        if(layout != null) {
            this.paint.setTextSize(layout.textSize);
        }
        this.availableWidth = availableWidth;
        this.layout = layout;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Takes the state listener off the previous BaseTagData before storing the new data, so only
     * the current data can trigger notifyChanged. Data of any other type gets no listener.
     */
    public void setData(Object data) {
        if(this.data != null && this.data instanceof BaseTagData) {
            ((BaseTagData) this.data).setStateListener(null);
        }
        this.data = data;
        if(this.data != null && this.data instanceof BaseTagData) {
            ((BaseTagData) this.data).setStateListener(dataListener);
        }
    }

    public Object getData() {
        return data;
    }

    public TextPaint getPaint() {
        return paint;
    }

    /**
     * Returns a baseline that centres the height of the glyph "a" within height, using integer
     * halving. For example, height 40 with a 10-pixel glyph leaves 30 spare; half of that is 15,
     * so the baseline is 40 - 15 = 25 and the glyph spans 15 to 25.
     */
    protected static float measureBaseline(TextPaint paint, int height) {
        Rect bounds = new Rect();
        paint.getTextBounds("a", 0, 1, bounds);
        return height - (height-(bounds.bottom-bounds.top))/2;
    }

    /**
     * Draws the tag's background, image and label into a drawable.
     * @return A drawable with tag visuals
     */
    public Drawable getDrawable() {
        int imageSize = layout.height;
        int paddingLeft = layout.paddingLeft;
        int paddingRight = layout.paddingRight;
        int margin;


        Bitmap bitmap = loadBitmap(imageSize);

        // Without an image, no width is reserved for it and the label gets that room.
        if(bitmap == null) {
            imageSize = 0;
        }

        float[] widths = new float[1];
        paint.getTextWidths(" ", widths);
        int spacing = Math.round(widths[0]);
        int tagSize;
        String label = getLabel();
        // Example: availableWidth 300, spacing 5, image 40 and paddings of 8 and 8 leave 300 - (10
        // + 40 + 16) = 234 pixels for the label before it is ellipsized at the end.
        float labelAvailableWidth = availableWidth - (spacing*2 + imageSize + paddingLeft + paddingRight);
        CharSequence ellipsizedLabel = TextUtils.ellipsize(label, paint, labelAvailableWidth, TextUtils.TruncateAt.END);
        int labelWidth = (int)Math.floor(paint.measureText(ellipsizedLabel, 0, ellipsizedLabel.length()));


        //Factor of density for single character
        margin = (int) (50 * mContext.getResources().getDisplayMetrics().density  + 0.5f);

        // The tag never drops below the 50 dp minimum computed above. At density 2 that is 100
        // pixels, so a 30-pixel label plus the example's 66 pixels of padding, image and spacing
        // gives max(100, 96) = 100.
        tagSize = Math.max(margin, labelWidth + paddingLeft + paddingRight + imageSize + spacing*2);

        truncated =  !label.contentEquals(ellipsizedLabel);

        // For a cut label, requiredWidth is the width the full label would need, with the same
        // minimum; updateWidth compares new widths against it.
        if(truncated) {
            requiredWidth = Math.max(margin, (int)Math.floor(paint.measureText(label)) + paddingLeft + paddingRight + imageSize + spacing*2);
        } else {
            requiredWidth = tagSize;
        }

        return drawTag(tagSize, bitmap, ellipsizedLabel, spacing);
    }


    /**
     * While the data is busy, the cached bitmap is shown and no new image is requested. Otherwise
     * the subclass hook getBitmapForSize is tried first, and decoding getBitmapUri is the
     * fallback. With the defaults here both return null, so the tag has no image.
     */
    protected Bitmap loadBitmap(int imageSize) {
        Bitmap bitmap;
        if(isDataBusy()) {
            bitmap = getCachedBitmap();
        } else {
            bitmap = getBitmapForSize(imageSize, imageSize);
            if(bitmap == null) {
                bitmap = decodeUri(getBitmapUri());
            }
        }
        return bitmap;
    }

    private Drawable drawTag(int tagSize, Bitmap bitmap, CharSequence label, int spacing) {
        Drawable ret;
        int margin;
        Canvas c;
        Rect bounds;
        float x;
        boolean rtl = layout.layoutDirection == View.LAYOUT_DIRECTION_RTL ? true : false;

        int imageSize = layout.height;
        int paddingLeft = layout.paddingLeft;
        int tagOverlap = layout.spacing;
        // The bitmap adds layout.spacing above and below the image height. Background and image
        // sit inside that band, inset horizontally by the width of a space.
        int height = imageSize + tagOverlap*2;

        Bitmap tagBitmap = Bitmap.createBitmap(tagSize, height, Bitmap.Config.ARGB_8888);
        ret = new BitmapDrawable(mContext.getResources(), tagBitmap);
        ret.setBounds(0, 0, tagSize, height);

        c = new Canvas(tagBitmap);
        int tagRight = tagSize - spacing;
        int tagBottom = height-tagOverlap;

        int backgroundResource = getBackgroundResource();
        if(backgroundResource  > 0) {
            Drawable background = mContext.getResources().getDrawable(backgroundResource);
            background.setBounds(spacing, tagOverlap, tagRight, tagBottom);
            background.draw(c);
        }

        if(bitmap != null) {
            int startLeft = 0;
            if(rtl) {
                // In right-to-left layouts the canvas shifts so the image's right edge lands on
                // tagRight. With tagSize 186, height 50, overlap 5 and spacing 5, tagBottom is 45
                // and startLeft is 136, which places the image from 141 to 181.
                startLeft = (tagSize-tagBottom)-spacing;
            }
            c.translate(startLeft, 0);
            bounds = new Rect(0, 0, height, height);
            CircleDrawable circle = new CircleDrawable(bitmap, bounds);
            circle.setBounds(spacing, tagOverlap, tagBottom, tagBottom);
            circle.draw(c);
            c.translate(-startLeft, 0);
        }
        float baselineToCenter = measureBaseline(paint, height);
        // With an image, the label starts after the left padding and spacing, plus the image width
        // only in left-to-right layouts. Without one, it is centred with integer halving, for
        // example (100 - 61) / 2 = 19.
        if(bitmap != null) {
            x = paddingLeft + spacing;
            if(!rtl) {
                x += imageSize;
            }
        } else {
            x = (tagSize - (int) Math.floor(paint.measureText(label, 0, label.length())))/2;
        }
        paint.setColor(mContext.getResources().getColor(getTextColor()));
        c.drawText(label, 0, label.length(), x, baselineToCenter, paint);
        return ret;
    }


    /**
     * Returns null for a null URI, a file that cannot be opened, or data BitmapFactory cannot
     * decode. Once the stream is opened, it is closed in the finally block, and a failed close is
     * only logged.
     */
    protected Bitmap decodeUri(Uri uri) {
        Bitmap bitmap = null;
        if(uri != null) {
            InputStream stream;
            try {
                stream = mContext.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                Log.e("BaseTag", "Failed to load bitmap", e);
                return null;
            }
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e("BaseTag", "Failed to close stream", e);
                    }
                }
            }
        }
        return bitmap;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    protected String getLabel() {
        Object data = getData();
        return data == null ? "" : data.toString();
    }

    protected String getText() {
        return getLabel();
    }

    protected Uri getBitmapUri() {
        return null;
    }

    protected Bitmap getBitmapForSize(int width, int height) {
        return null;
    }

    protected boolean isValid() {
        return getData() != null;
    }

    public View createCustomView() {
        return null;
    }

    public int getTextColor() {
        return TagResources.ColorResources.tags_basetag_text_color;
    }

    public int getBackgroundResource() {
        return layout != null && layout.darkBackground ? TagResources.DrawableResources.tags_tag_dark_background : TagResources.DrawableResources.tags_tag_background;
    }



    public boolean isDarkTheme() {
        return layout != null ? layout.darkBackground : false;
    }

    Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    void setCachedBitmap(Bitmap cachedBitmap) {
        this.cachedBitmap = cachedBitmap;
    }

    protected EnumSet<RemoteQuery.QueryType> getSupportedFlags() {
        return EnumSet.noneOf(RemoteQuery.QueryType.class);
    }

    protected void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    protected void notifyChanged() {
        if(changeListener != null) {
            changeListener.onChanged(this);
        }
    }

    /**
     * Stores the new width and reports whether the tag should be redrawn. That happens only when
     * the width actually changed and either the last draw was truncated, since more may now fit,
     * or the new width is below requiredWidth. With requiredWidth 186 and no truncation, going to
     * 200 returns false and going to 150 returns true.
     */
    public boolean updateWidth(int width) {
        if(width != availableWidth) {
            availableWidth = width;
            if (truncated || width < requiredWidth) {
                return true;
            }
        }
        return false;
    }

    boolean isDataBusy() {
        return data != null && data instanceof BaseTagData ? ((BaseTagData)data).isBusy() : false;
    }

    /**
     * Prefers getAccessibilityLabel of BaseTagData and falls back to getLabel when that is null or empty.
     */
    public CharSequence getAccessibilityText() {
        CharSequence text = null;
        if(data instanceof BaseTagData) {
            text = ((BaseTagData) data).getAccessibilityLabel(getContext());
        }

        return TextUtils.isEmpty(text) ? getLabel() : text;
    }
}
