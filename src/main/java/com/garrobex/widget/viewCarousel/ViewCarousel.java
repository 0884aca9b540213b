package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrobex.calendar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts a ViewPager of slides under an overlay page indicator. Public page numbers are logical and
 * run reversed against pager items on RTL locales.
 */
public class ViewCarousel extends RelativeLayout
{
    private CarouselAdapter adapter;

    private ViewPager pager;

    private ViewCarouselOverlay overlay;

    private SwipeGestureListener gestureListener;

    private GestureDetector gestureDetector;

    private PageChangeListener pageChangeListener;

    private OverlayListener overlayListener;

    private List<ViewPager.OnPageChangeListener> pageChangeListeners;

    private List<SlideListener> carouselListeners;

    private int overlap = 0;

    private int offscreenPageLimit = 3;

    private int margin = 0;

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();

        bundle.putParcelable("VIEW_CAROUSEL_SUPER", superState);
        // Saves the raw pager item, not the logical page, so restore needs no RTL conversion.
        bundle.putInt("VIEW_CAROUSEL_INDEX", pager.getCurrentItem());

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Exact class comparison: only a plain Bundle is unpacked; any other state, including a
        // Bundle subclass, goes straight to the superclass.
        if (state.getClass() != Bundle.class)
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            Bundle bundle = (Bundle) state;

            super.onRestoreInstanceState(bundle.getParcelable("VIEW_CAROUSEL_SUPER"));

            pager.setCurrentItem(bundle.getInt("VIEW_CAROUSEL_INDEX", 0));

            updateOverlay();
        }
    }

    public ViewCarousel(Context context)
    {
        super(context);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ViewCarousel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Set the adapter for the underlying carousel view pager.
     *
     * @param adapter The adapter to pass in.
     */
    public void setAdapter(Adapter adapter)
    {
        // The caller's adapter is wrapped in the carousel's own adapter, which is what the pager
        // actually uses.
        this.adapter.setAdapter(adapter);
        pager.setAdapter(this.adapter);

        // On RTL locales, move to the first logical page.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)
        {
            // In RTL, logical page 0 is the last pager item, e.g. 5 pages shows pager item 4.
            setPage(0);
        }

        overlay.updatePageIndicator(pager.getCurrentItem(), this.adapter.getCount());
    }

    /**
     * Initial logical setup for the slide carousel.
     *
     * @param context The context this widget is being created in.
     */
    private void init(Context context)
    {
        adapter = new CarouselAdapter(this);

        // Padding is half the overlap plus the margin, with integer division: overlap 30 and
        // margin 8 give 23. Both are 0 at this point, so padding starts at 0.
        adapter.setPadding(overlap / 2 + margin);

        // Get main layout.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        addView(layoutInflater.inflate(R.layout.view_carousel_layout, pager));

        // Set up pager.
        pager = (ViewPager) findViewById(R.id.slides_pager);
        pageChangeListener = new PageChangeListener(this);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOffscreenPageLimit(offscreenPageLimit);
        // A negative page margin draws neighbouring pages over each other by the overlap in
        // pixels.
        pager.setPageMargin(overlap * -1);

        // Set up the overlay.
        overlayListener = new OverlayListener(this);

        overlay = (ViewCarouselOverlay) findViewById(R.id.slides_overlay);
        setOverlayPadding(getResources().getDimensionPixelSize(R.dimen.view_carousel_overlay_padding));
        overlay.setListener(overlayListener);
        overlay.setDisplayOptions(4);

        // Set up the swipe gesture detector used for generic motion events.
        gestureListener = new SwipeGestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // Create the listener lists.
        pageChangeListeners = new ArrayList<>();
        carouselListeners = new ArrayList<>();
    }

    /**
     * Moves to the next page.
     */
    void moveNext()
    {
        // In RTL the next page is the lower pager index.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR)
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        else
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    /**
     * Moves to the previous page.
     */
    void movePrevious()
    {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR)
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        else
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /**
     * Moves the current view to the designated page.
     *
     * @param page The page that the ViewCarousel will move to.
     */
    public void setPage(int page)
    {
        setPageInternal(page, false);
    }

    /**
     * Moves the current view to the designated page.
     *
     * @param page The page that the ViewCarousel will move to.
     * @param overrideRtl Moves the ViewCarousel directly to the indicated page, ignoring RTL.
     */
    void setPageInternal(int page, boolean overrideRtl)
    {
        // Converts a logical page to a pager item: in RTL item = count - page - 1, so 5 pages and
        // page 1 give item 3. Out-of-range pages clamp to the logical first or last page in either
        // direction. With overrideRtl the value is used as a raw pager item.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) != View.LAYOUT_DIRECTION_LTR && !overrideRtl)
        {
            if (page < 0)
            {
                pager.setCurrentItem(adapter.getCount() - 1);
            }
            else if (page >= adapter.getCount())
            {
                pager.setCurrentItem(0);
            }
            else
            {
                pager.setCurrentItem(adapter.getCount() - page - 1);
            }
        }
        else
        {
            if (page < 0)
            {
                pager.setCurrentItem(0);
            }
            else if (page >= adapter.getCount())
            {
                pager.setCurrentItem(adapter.getCount() - 1);
            }
            else
            {
                pager.setCurrentItem(page);
            }
        }
    }

    /**
     * Notify all registered slide listeners that the designated page is currently in focus.
     *
     * @param page The page that is currently displayed.
     */
    public void notifySlideDisplayed(int page)
    {
        // Called in the order added; adding a listener from inside a callback changes the list
        // during iteration and throws.
        for (SlideListener slideListener : carouselListeners)
        {
            slideListener.onSlideDisplayed(page);
        }
    }

    /**
     * Gets the number of pages that this ViewCarousel can move through.
     *
     * @return How many pages this ViewCarousel can display.
     */
    public int getPageCount()
    {
        return adapter.getCount();
    }

    /**
     * Returns the page that is currently in focus.
     *
     * @return The page that is currently displayed.
     */
    public int getCurrentPage()
    {
        // Inverse of the RTL mapping in setPageInternal: 5 pages and pager item 3 give page 1.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR)
            return pager.getCurrentItem();
        else
            return adapter.getCount() - pager.getCurrentItem() - 1;
    }

    /**
     * Sync the overlay with the carousel.
     */
    void updateOverlay()
    {
        // The overlay receives the raw pager item, not the logical page.
        overlay.updatePageIndicator(pager.getCurrentItem(), adapter.getCount());
    }

    ViewPager getViewPager()
    {
        return pager;
    }

    /**
     * Sets the amount of the slide that should be shown to overlap with both the previous and next pages.
     *
     * @param overlap The amount of the item that should be shown, in pixels.
     */
    public void setOverlap(int overlap)
    {
        // Negative overlap is treated as 0.
        if (overlap < 0)
        {
            overlap = 0;
        }

        this.overlap = overlap;

        pager.setPageMargin(this.overlap * -1);

        if (adapter != null)
        {
            adapter.setPadding(this.overlap / 2 + margin);
        }
    }

    /**
     * Sets the margin for each slide.
     *
     * @param margin the margin in pixels for each slide.
     */
    public void setMargin(int margin)
    {
        if (margin < 0)
            margin = 0;
        this.margin = margin;

        // Reapplies the overlap so the slide padding is recomputed with the new margin.
        setOverlap(overlap);
    }

    /**
     * Gets the margin being used for each slide.
     *
     * @return the margin in pixels for each slide.
     */
    public int getMargin()
    {
        return margin;
    }

    /**
     * Use to set the display elements that will be shown on the overlay.
     *
     * @param displayOptions Use this to define whether navigation elements are on or off.
     */
    public void setOverlayOptions(int displayOptions)
    {
        // Negative options are treated as 0.
        if (displayOptions < 0)
        {
            displayOptions = 0;
        }

        overlay.setDisplayOptions(displayOptions);

        if (pager != null && adapter != null)
            overlay.updatePageIndicator(pager.getCurrentItem(), adapter.getCount());
    }

    /**
     * Pass in the page number for the intro slide.
     *
     * @param page The page number for the intro slide.
     */
    public void setIntroSlideIndex(int page)
    {
        overlay.setIntroSlideIndex(page);
    }

    /**
     * Set the padding for the overlay in pixels.
     *
     * @param padding Amount of padding to be applied, in pixels.
     */
    public void setOverlayPadding(int padding)
    {
        overlay.setPadding(padding);
    }

    /**
     * Set the padding for the overlay in DPs.
     *
     * @param paddingDp Amount of padding to be applied, in density-independent pixels (DP).
     */
    public void setOverlayPaddingDp(int paddingDp)
    {
        overlay.setPaddingDp(paddingDp);
    }

    /**
     * Sets the margin below the overlay.
     *
     * @param margin Margin along the bottom (in pixels).
     */
    public void setMarginBelowOverlay(int margin)
    {
        // Same view as the overlay field; its layout params must be FrameLayout params or the cast
        // below throws. Only the bottom margin changes.
        LinearLayout overlay = (LinearLayout) findViewById(R.id.slides_overlay);

        // Grab the layout parameters.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) overlay.getLayoutParams();

        // Set the new margin.
        layoutParams.setMargins(
            layoutParams.leftMargin,
            layoutParams.topMargin,
            layoutParams.rightMargin,
            margin
        );

        // Reset the layout.
        overlay.setLayoutParams(layoutParams);
    }

    /**
     * Sets the margin below the overlay.
     *
     * @param margin Margin along the bottom (in DP).
     */
    public void setMarginBelowOverlayDp(int margin)
    {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 pixels.
        int pixels = (int) (margin * scale + 0.5f);
        setMarginBelowOverlay(pixels);
    }

    /**
     * Gets the overlap for this carousel.
     */
    public int getOverlap()
    {
        return this.overlap;
    }

    /**
     * Sets the number of slides that are loaded and being held in memory on either side of the
     * current one.
     *
     * @param limit Number of slides that will be retained on either side of the current page.
     */
    public void setOffscreenPageLimit(int limit)
    {
        // Negative limits are stored as 0, and the getter returns this stored value.
        offscreenPageLimit = limit;
        if (offscreenPageLimit < 0)
        {
            offscreenPageLimit = 0;
        }
        pager.setOffscreenPageLimit(offscreenPageLimit);
    }

    /**
     * Returns the limit on the number of loaded pages.
     */
    public int getOffscreenPageLimit()
    {
        return offscreenPageLimit;
    }

    /**
     * Handle gesture events generated by a touchpad and move between pages on swipes.
     *
     * @param event The gesture event that has been generated.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Only touchpad events are examined, but the method always returns true, so every generic
        // motion event is consumed here.
        if (event.isFromSource(InputDevice.SOURCE_TOUCHPAD))
        {

            if (gestureDetector.onTouchEvent(event))
            {
                if (gestureListener.getDirection() == 3)
                    moveNext();
                else if (gestureListener.getDirection() == 4)
                    movePrevious();
            }
        }
        return true;
    }

    /**
     * Returns the list of onPageChange listeners.
     */
    List<ViewPager.OnPageChangeListener> getOnPageChangeListeners()
    {
        // Returns the live list, so callers add and remove listeners directly.
        return pageChangeListeners;
    }

    /**
     * Adds the specified listener to the list of carousel listener objects.
     *
     * @param listener The object to be added to the list.
     */
    public void addCarouselListener(SlideListener listener)
    {
        carouselListeners.add(listener);
    }

    /**
     * Returns the list of carousel listeners.
     */
    List<SlideListener> getmViewCarouselListeners()
    {
        return carouselListeners;
    }

    /**
     * Interface definition for callbacks invoked for the pages of the carousel.
     */
    public interface SlideListener
    {
        /**
         * Callback for when the ViewCarousel is being scrolled.
         *
         * @param i                    Position index of the first page currently being displayed.
         * @param positionOffset       Offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        void onPageScrolled(int i, float positionOffset, int positionOffsetPixels);

        /**
         * Callback for when the ViewCarousel has moved to a new page.
         *
         * @param i The index of the current page.
         */
        void onPageSelected(int i);

        /**
         * Callback for when the scrolling state of the underlying ViewPager has changed.
         *
         * @param i The current scroll state of the ViewPager.
         */
        void onScrollStateChanged(int i);

        /**
         * Callback for when the current page is displayed.
         *
         * @param i The page being displayed.
         */
        void onSlideDisplayed(int i);
    }
}
