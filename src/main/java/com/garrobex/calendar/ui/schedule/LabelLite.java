/*
 * Renders multi-line text directly onto a canvas through a StaticLayout instead of a TextView.
 * Text size, color, text and font family come from four framework attributes. The layout is built
 * at the view's current width and rebuilt lazily in onDraw once setText or a change of measured
 * size marks it dirty. An optional flag shifts short text to the vertical middle of the view.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This isn't a regular User Interface element; it's a way to hand-render some
 * multi-line text.
 */
public class LabelLite extends View
{
    /**
     * Attribute ids passed to obtainStyledAttributes; the returned indices are positions in this
     * array, which the switch maps back to ids.
     */
    private static final int[] styleAttrs = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.text,
            android.R.attr.fontFamily
    };

    private CharSequence text;
    private StaticLayout layout;
    private TextPaint textPaint;

    /**
     * When true, onDraw centers text that is shorter than the view.
     */
    private boolean textVerticalCenter;

    /**
     * Set when the text or the measured size changes; onDraw rebuilds the layout before drawing
     * and then clears the flag.
     */
    private boolean layoutDirty;
    /**
     * Size seen by the previous onMeasure, compared against the new one to detect a change.
     */
    private int lastWidth;
    private int lastHeight;

    public LabelLite(Context context)
    {
        this(context, null);
    }

    public LabelLite(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LabelLite(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public LabelLite(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        textPaint = new TextPaint();

        textPaint.setAntiAlias(true);

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
            int n = a.getIndexCount();

            for (int i = 0; i < n; ++i)
            {
                int attr = a.getIndex(i);
                // getIndex returns a position in styleAttrs, and anything past its end stops the
                // loop.
                if (attr >= styleAttrs.length) break;

                switch (styleAttrs[attr])
                {
                    case android.R.attr.textSize:
                        textPaint.setTextSize(a.getDimensionPixelSize(i, 0));
                        break;

                    case android.R.attr.textColor:
                        // A missing color falls back to opaque black.
                        textPaint.setColor(a.getColor(i, 0xFF000000));
                        break;

                    case android.R.attr.text:
                        text = a.getString(i);
                        break;

                    case android.R.attr.fontFamily:
                        textPaint.setTypeface(Typeface.create(a.getString(i).toString(), Typeface.NORMAL));
                        break;
                }
            }

            a.recycle();
        }

        // Builds an initial layout so onDraw never finds it null; the width is still 0 here until
        // a measure marks the layout dirty.
        rebuildLayout();
    }

    /**
     * Affects drawing only, so a redraw is enough and the layout is not rebuilt.
     */
    public void setTextVerticalCenter(boolean centered)
    {
        this.textVerticalCenter = centered;
        invalidate();
    }

    public void setText(CharSequence text)
    {
        this.text = text;
        // The rebuild is deferred to the next onDraw rather than done here.
        layoutDirty = true;
        invalidate();
    }

    public CharSequence getText()
    {
        return text;
    }

    public void setTextColor(int color)
    {
        textPaint.setColor(color);
    }

    private void rebuildLayout()
    {
        // Null text is treated as empty.
        CharSequence text = this.text == null ? "" : this.text;
        int width = getWidth();

        // Wraps at the view's width, left-aligned with single line spacing; ellipsizing is off, so
        // long text simply grows taller.
        layout = new StaticLayout(text, 0, text.length(), textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null, width);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (layoutDirty)
        {
            rebuildLayout();
            layoutDirty = false;
        }

        // save and restore keep the centering translation from carrying over into later drawing on
        // this canvas.
        canvas.save();

        if (textVerticalCenter)
        {
            int textHeight = layout.getHeight();
            int height = getHeight();

            // Only text shorter than the view is moved: a 100-pixel view and 40-pixel text shift
            // down 30, while taller text starts at the top.
            if (textHeight < height)
            {
                canvas.translate(0, (height - textHeight) / 2);
            }
        }
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Only a real size change marks the layout dirty, so repeated measures at the same size
        // keep the existing layout.
        if ((lastWidth != width) || (lastHeight != height))
        {
            layoutDirty = true;
            lastWidth = width;
            lastHeight = height;
        }
    }
}
