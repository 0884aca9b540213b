/*
 * Draws a text label, the day of the month unless a subclass changes it, at a gravity-based
 * position in the cell through LabelView.drawLabel, and remembers where it landed. Each draw sets
 * text size, colour and typeface on one reused TextPaint, then stores the rounded position in
 * bounds for getBounds. Subclasses change the text, size, colour or gravity by overriding the
 * getters.
 */
package com.garrobex.calendar.ui.month.decoration.label;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.LabelView;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerDateView;
import com.garrobex.theme.ThemeManager;

/**
 * Decorator that draws a text label at various locations surrounding the date.
 */
public class TextLabelDecoration extends LabelDecoration {
    private final TextPaint textPaint;
    private final int highlightColour;
    /**
     * Holds the rounded position from the last draw. getBounds returns this same array, so its
     * contents change on each draw.
     */
    private final int[] bounds = new int[2];

    public TextLabelDecoration(Context context) {
        super(context);
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // Theme colour resolved once at construction, with a light-theme colour as fallback; used
        // for today's label in the quick picker.
        highlightColour = ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_colourPrimaryBright,
                R.color.light_colourPrimaryBright);
    }

    @Override
    public int[] getBounds() {
        return bounds;
    }

    protected String getText() {
        return String.valueOf(getDate().getDay());
    }

    @Override
    protected void draw(Canvas canvas, int width, int height) {
        String text = getText();
        float textSize = getTextSize();
        // A size of 0 leaves the paint's previous text size in place.
        if (textSize != 0) {
            textPaint.setTextSize(textSize);
        }

        Context context = getContext();
        // Selection takes priority over today. Today is highlighted only in the quick picker, and
        // every other day takes the theme's primary text colour.
        if (isSelected()) {
            textPaint.setColor(getTextColour());
        } else if (isToday()) {
            if (getDateView() instanceof QuickPickerDateView) {
                textPaint.setColor(highlightColour);
            } else {
                textPaint.setColor(getTextColour());
            }
        } else {
            textPaint.setColor(ThemeManager.getInstance(context).getThemeColor(
                    context,
                    R.attr.commonui_textColourPrimary,
                    R.color.commonui_light_textColourPrimary));
        }

        // Today's label is bold whether or not it is selected.
        if (isToday()) {
            textPaint.setTypeface(
                    Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            );
        } else {
            textPaint.setTypeface(
                    Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            );
        }

        Pair<Float, Float> textPosition = LabelView.drawLabel(canvas, textPaint,
                text, getGravity(), ViewUtils.isViewRtl(getDateView()), width, height,
                getPaddingStart(), getPaddingTop(), getPaddingEnd(), getPaddingBottom());

        // The position returned by drawLabel is rounded to whole pixels.
        bounds[0] = Math.round(textPosition.first);
        bounds[1] = Math.round(textPosition.second);
    }
}
