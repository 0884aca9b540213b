/*
 * Forwards overlay clicks to the carousel; a dot click passes the pager item and asks for an
 * animated move.
 */
package com.garrobex.widget.viewCarousel;

/**
 * Moves the carousel when the overlay's buttons and page dots are pressed.
 */
class OverlayListener {

    private final ViewCarousel carousel;

    OverlayListener(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    void onPreviousClicked() {
        carousel.movePrevious();
    }

    void onNextClicked() {
        carousel.moveNext();
    }

    /**
     * @param item the pager item of the dot
     */
    void onIndicatorClicked(int item) {
        // The pager item is passed unchanged, not mapped to a logical page.
        carousel.setPageInternal(item, true);
    }
}
