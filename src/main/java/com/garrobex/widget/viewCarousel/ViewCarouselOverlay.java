/*
 * Builds a horizontal bar: a previous glyph button, a weighted strip of dots and a next glyph
 * button. The display options bit mask, the intro index, the current item and the count live in
 * fields. Every setter calls refresh, which recomputes all visibilities and rebuilds every dot.
 * Button and dot clicks go to the OverlayListener when one is set.
 */
package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;

/**
 * The bar over a {@link ViewCarousel}: a previous button, one dot per page and a next button.
 * Display options: 1 shows the previous button, 2 the next button, 4 the page dots. On the intro
 * slide, if one is set, the bar is hidden.
 */
public class ViewCarouselOverlay extends LinearLayout {

    /**
     * Bit flags combined with |: 3 shows both buttons without dots, 7 shows everything.
     */
    static final int DISPLAY_PREVIOUS = 1;
    static final int DISPLAY_NEXT = 2;
    static final int DISPLAY_INDICATOR = 4;

    private final TextView previous;
    private final TextView next;
    private final LinearLayout dots;
    private OverlayListener listener;
    /**
     * By default only the dots can show.
     */
    private int displayOptions = DISPLAY_INDICATOR;
    /**
     * -1 matches no pager item, so the whole bar stays visible until an intro index is set.
     */
    private int introSlideIndex = -1;
    private int currentItem;
    private int count;

    public ViewCarouselOverlay(Context context) {
        this(context, null);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        previous = makeButton(context, "\u2039", R.string.view_carousel_previous);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreviousClicked();
                }
            }
        });
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        next = makeButton(context, "\u203a", R.string.view_carousel_next);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextClicked();
                }
            }
        });

        addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the dot strip fill the space between the buttons, with its
        // dots centered.
        addView(dots, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView makeButton(Context context, String glyph, int descriptionId) {
        TextView button = new TextView(context);
        button.setText(glyph);
        button.setTextSize(28);
        // The buttons use the same color as the current-page dot.
        button.setTextColor(context.getResources().getColor(R.color.view_carousel_indicator_current));
        button.setContentDescription(context.getString(descriptionId));
        // These are raw pixels, not dp, so the gap is narrower on dense screens.
        button.setPadding(24, 0, 24, 0);
        return button;
    }

    void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
        refresh();
    }

    void setIntroSlideIndex(int introSlideIndex) {
        this.introSlideIndex = introSlideIndex;
        refresh();
    }

    /**
     * The same padding on all four sides.
     */
    void setPadding(int padding) {
        setPadding(padding, padding, padding, padding);
    }

    void setPaddingDp(int paddingDp) {
        // Converts dp to pixels with rounding: 3 dp at density 1.5 gives 4.5 + 0.5, which
        // truncates to 5.
        setPadding((int) (paddingDp * getResources().getDisplayMetrics().density + 0.5f));
    }

    /**
     * @param currentItem the pager item shown
     * @param count       the number of pages
     */
    void updatePageIndicator(int currentItem, int count) {
        this.currentItem = currentItem;
        this.count = count;
        refresh();
    }

    private void refresh() {
        // INVISIBLE keeps the bar's space in the layout while it is hidden on the intro slide.
        setVisibility(currentItem == introSlideIndex ? INVISIBLE : VISIBLE);
        // Previous is hidden on item 0 and next on the last item; with count 4, next shows only
        // for items 0 to 2, and with count 0 it never shows.
        previous.setVisibility((displayOptions & DISPLAY_PREVIOUS) != 0 && currentItem > 0 ? VISIBLE : INVISIBLE);
        next.setVisibility((displayOptions & DISPLAY_NEXT) != 0 && currentItem < count - 1 ? VISIBLE : INVISIBLE);
        dots.setVisibility((displayOptions & DISPLAY_INDICATOR) != 0 ? VISIBLE : INVISIBLE);

        // All dots are recreated on every refresh, so a changed count needs no bookkeeping; the
        // cost grows with the number of pages.
        dots.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.view_carousel_indicator_size);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Only the dot at currentItem gets the current color; if currentItem is out of range,
            // no dot does.
            shape.setColor(getResources().getColor(i == currentItem
                    ? R.color.view_carousel_indicator_current : R.color.view_carousel_indicator_other));
            dot.setBackground(shape);
            // A final copy of the loop index, so each click listener keeps its own item.
            final int item = i;
            dot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIndicatorClicked(item);
                    }
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            // Half a dot size on each side leaves a full dot size between neighbouring dots.
            params.setMargins(size / 2, 0, size / 2, 0);
            dots.addView(dot, params);
        }
    }
}
