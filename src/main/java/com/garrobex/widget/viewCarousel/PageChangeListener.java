/*
 * Registered on the pager, it fans every event out to the carousel's two listener lists. Pager
 * listeners get raw pager positions, while slide listeners get positions mirrored for RTL by
 * toPage. On selection the overlay is refreshed before any listener runs. When scrolling settles,
 * the current page is reported as displayed.
 */
package com.garrobex.widget.viewCarousel;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Passes the pager's events on to the carousel's listeners, with logical page numbers for the
 * slide listeners, and keeps the overlay in step.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final ViewCarousel carousel;

    PageChangeListener(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    private int toPage(int item) {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            // With 3 pages in an RTL locale, pager item 0 is page 2 and item 2 is page 0.
            return carousel.getPageCount() - item - 1;
        }
        return item;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Iterates over copies, so a listener can add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (ViewPager.OnPageChangeListener l : new ArrayList<>(carousel.getOnPageChangeListeners())) {
            l.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        for (ViewCarousel.SlideListener l : new ArrayList<>(carousel.getmViewCarouselListeners())) {
            l.onPageScrolled(toPage(position), positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The overlay is brought up to date first, so listeners that read it see the new page.
        carousel.updateOverlay();
        for (ViewPager.OnPageChangeListener l : new ArrayList<>(carousel.getOnPageChangeListeners())) {
            l.onPageSelected(position);
        }
        for (ViewCarousel.SlideListener l : new ArrayList<>(carousel.getmViewCarouselListeners())) {
            l.onPageSelected(toPage(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener l : new ArrayList<>(carousel.getOnPageChangeListeners())) {
            l.onPageScrollStateChanged(state);
        }
        for (ViewCarousel.SlideListener l : new ArrayList<>(carousel.getmViewCarouselListeners())) {
            l.onScrollStateChanged(state);
        }
        // Only the idle state reports a displayed slide, so a drag that settles back on the same
        // page reports it again.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            carousel.notifySlideDisplayed(carousel.getCurrentPage());
        }
    }
}
