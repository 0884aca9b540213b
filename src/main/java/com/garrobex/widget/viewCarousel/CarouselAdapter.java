/*
 * Adapts an android.widget.Adapter to a PagerAdapter. Each pager item wraps the adapter's view for
 * the mapped position in a fresh FrameLayout with horizontal padding. Setting the adapter or the
 * padding calls notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, the pager
 * then rebuilds every item, so new data or padding shows at once.
 */
package com.garrobex.widget.viewCarousel;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * The pager adapter of a {@link ViewCarousel}: shows the views of the caller's Adapter, each in a
 * frame padded left and right, in reverse order on RTL locales.
 */
class CarouselAdapter extends PagerAdapter {

    private final ViewCarousel carousel;
    private Adapter adapter;
    private int padding;

    CarouselAdapter(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    void setPadding(int padding) {
        this.padding = padding;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // No adapter means zero pages, so the pager never calls instantiateItem while adapter is
        // null.
        return adapter == null ? 0 : adapter.getCount();
    }

    private int toAdapterPosition(int item) {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            // Mirrors positions in RTL locales: with 5 items, pager item 0 maps to adapter
            // position 4 and item 4 to position 0.
            return getCount() - item - 1;
        }
        return item;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout frame = new FrameLayout(carousel.getContext());
        frame.setPadding(padding, 0, padding, 0);
        // convertView is always null, so the adapter returns a view without recycling; the frame
        // is passed as the parent for layout parameters.
        View view = adapter.getView(toAdapterPosition(position), null, frame);
        // An adapter may hand out the same view again; it can only have one parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(frame);
        return frame;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FrameLayout frame = (FrameLayout) object;
        // Detaches the adapter's view so it can be added to another frame if the adapter hands it
        // out again.
        frame.removeAllViews();
        container.removeView(frame);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The frame is both the key object and the page view.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
