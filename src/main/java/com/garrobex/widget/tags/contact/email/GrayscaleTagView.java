/*
 * Draws related-contact tags in grey. It uses the related-tag background for the current theme and
 * passes every loaded photo through a zero-saturation colour filter.
 */
package com.garrobex.widget.tags.contact.email;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.ContactTag;

/**
 * Grayscale tag view.
 */
public class GrayscaleTagView extends ContactTag {
    @Override
    public int getBackgroundResource() {
        return isDarkTheme() ? TagResources.DrawableResources.tags_related_tag_dark_background : TagResources.DrawableResources.tags_related_tag_background;
    }
  
    @Override
    protected Bitmap loadBitmap(int size) {
        // A missing photo stays null; only an actual bitmap is converted.
        Bitmap bitmap = super.loadBitmap(size);
        
        return (bitmap != null) ? toGrayscale(bitmap) : null;
    }
    
    /**
     * Converts a bitmap to grayscale.
     * @param bmpOriginal The bitmap to convert
     * @return A grayscale copy of the original image.
     */
    static public Bitmap toGrayscale(Bitmap bmpOriginal) {        
        int          height = bmpOriginal.getHeight();
        // The copy is always ARGB_8888 at the original size, and the source bitmap is left
        // unchanged.
        Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas             c = new Canvas(bmpGrayscale);
        Paint          paint = new Paint();
        ColorMatrix      cm  = new ColorMatrix();

        // A saturation of zero maps each pixel's colour to a grey of matching luminance, keeping
        // alpha.
        cm.setSaturation(0f);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);

        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }
}
