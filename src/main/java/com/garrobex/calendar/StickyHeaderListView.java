/*
 * Frame layout that wraps a ListView and pins the header of the current section above the list
 * while scrolling. It takes the list's scroll events, forwards them to any outer listener, and on
 * each scroll asks the SectionIndexer for the section of the first visible row. A new section
 * swaps in a fresh header view from the adapter, and the next section's row pushes that header up
 * as it reaches the top. The list, adapter and indexer must be set, and the view inflated or
 * attached, before any header is shown.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class StickyHeaderListView extends FrameLayout implements AbsListView.OnScrollListener {

	public interface SectionIndexer {
		public int getSectionForPosition(int position);
		public int getPositionForSection(int section);
	}

	public interface HeaderHeightListener {
		public void onHeaderHeightChanged(int newHeight);
	}

	protected boolean initialized = false;
	protected boolean ready = false;

	protected Context mContext = null;
	protected Adapter adapter = null;
	protected SectionIndexer indexer = null;
	protected HeaderHeightListener headerHeightListener = null;

	protected View stickyView = null;
	protected View emptyHeader = null;
	protected ListView listView = null;
	protected android.widget.AbsListView.OnScrollListener scrollListener = null;

	private View shadowView;
	private int shadowViewHeight;
	/**
	 * Last height sent to headerHeightListener, so the listener is only called when the height
	 * changes.
	 */
	private int lastHeaderHeight = 0;

	/**
	 * -1 means no section yet, so the first scroll always builds a header.
	 */
	protected int currentSection = -1;
	protected int sectionEnd = -1;
	protected int headerCount = 0;

	public StickyHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setAdapter(Adapter adapter) {
		// A null adapter is ignored. updateStickyHeader later falls back to the list's own
		// adapter.
		if (adapter != null) {
			this.adapter = adapter;
		}
	}

	public void setIndexer(SectionIndexer indexer) {
		this.indexer = indexer;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
		// Takes over the list's scroll listener, so outside code must register through
		// setOnScrollListener here to keep getting scroll events.
		this.listView.setOnScrollListener(this);
		// The header count is read once here. Headers added to the list later are not subtracted
		// from positions.
		headerCount = listView.getHeaderViewsCount();
	}

	public void setOnScrollListener(android.widget.AbsListView.OnScrollListener onScrollListener) {
		this.scrollListener = onScrollListener;
	}

	public void setHeaderHeightListener(HeaderHeightListener listener) {
		this.headerHeightListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateStickyHeader(firstVisibleItem);

		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void addShadowView(int shadowColour, int shadowHeight) {
		shadowView = new View(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, shadowHeight, Gravity.TOP);
		shadowView.setLayoutParams(lp);
		shadowView.setBackgroundColor(shadowColour);
		shadowViewHeight = shadowHeight;
		addView(shadowView);
	}

	protected void updateStickyHeader(int firstVisibleItem) {
		if (adapter == null && listView != null) {
			setAdapter(listView.getAdapter());
		}

		// From here on, positions are relative to the adapter's data and exclude list header
		// views.
		firstVisibleItem = firstVisibleItem - headerCount;

		// ready is set only after inflation or attachment, so scrolls before then change nothing.
		if (adapter != null && indexer != null && ready) {
			boolean sectionChanged = false;
			int section = indexer.getSectionForPosition(firstVisibleItem);
			if (section != currentSection) {
				int sectionStart;
				// With no section, the 1-pixel empty header takes the slot and the shadow is
				// hidden.
				if (section == -1) {
					// No Section.
					removeView(stickyView);
					stickyView = emptyHeader;
					if (shadowView != null) {
						shadowView.setVisibility(View.GONE);
					}
					sectionStart = 0;
				} else {
					sectionStart = indexer.getPositionForSection(section);
					// The header view is built fresh and measured to the list's width, so its
					// measured height is usable before layout.
					View view = adapter.getView(headerCount + section, null, listView);
					view.measure(MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(listView.getHeight(), MeasureSpec.AT_MOST));
					removeView(stickyView);
					stickyView = view;
				}
				currentSection = section;
				sectionEnd = sectionStart + section + 1;
				sectionChanged = true;
			}

			if (stickyView != null) {
				// Example: section 2 starts at position 10 and the first visible row is 11.
				// sectionEnd is then 13 and indexInListView is 1, so the list's second child is
				// the row checked for pushing the header.
				int indexInListView = (sectionEnd - firstVisibleItem - 1);
				int headerHeight = stickyView.getHeight();

				// A header that was just added has not been laid out yet, so its measured height
				// is used instead.
				if (headerHeight == 0) {
					headerHeight = stickyView.getMeasuredHeight();
				}

				if (headerHeightListener != null && lastHeaderHeight != headerHeight) {
					lastHeaderHeight = headerHeight;
					headerHeightListener.onHeaderHeightChanged(headerHeight);
				}

				View nextSection = listView.getChildAt(indexInListView);
				// When that row's bottom is at or above the header's bottom, the header moves up
				// by the overlap. For example, a 48-high header over a row ending at 30 moves up
				// 18.
				if (nextSection != null && nextSection.getBottom() <= headerHeight) {
					// Keep the next header pushing up the next section.
					int nextSectionBottom = nextSection.getBottom();
					stickyView.setTranslationY(nextSectionBottom - headerHeight);
					if (shadowView != null) {
						shadowView.setVisibility(View.GONE);
					}
				} else if (headerHeight != 0) {
					stickyView.setTranslationY(0);
					if (shadowView != null && !stickyView.equals(emptyHeader)) {
						shadowView.setVisibility(View.VISIBLE);
					}
				}

				if (sectionChanged) {
					// The new header is added hidden and shown only after the shadow is placed
					// just below its measured height.
					stickyView.setVisibility(INVISIBLE);
					addView(stickyView);
					if (shadowView != null && !stickyView.equals(emptyHeader)) {
						LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, shadowViewHeight);
						lp.setMargins(0, stickyView.getMeasuredHeight(), 0, 0);
						shadowView.setLayoutParams(lp);
						shadowView.setVisibility(VISIBLE);
					}
					stickyView.setVisibility(VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both this and onAttachedToWindow may run. The initialized flag makes initialize run only
		// once.
		if (!initialized) {
			initialize();
		}
		ready = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!initialized) {
			initialize();
		}
		ready = true;
	}

	/**
	 * Uses a ListView child if there is one (the last one when there are several) and otherwise
	 * creates a detached ListView. It also builds the 1-pixel transparent placeholder used when
	 * there is no section.
	 */
	private void initialize() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof ListView) {
				setListView((ListView)child);
			}
		}
		if (listView == null) {
			setListView(new ListView(mContext));
		}
		emptyHeader = new View(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.TOP);
		emptyHeader.setLayoutParams(lp);
		emptyHeader.setBackgroundColor(0);
		initialized = true;
	}
}
