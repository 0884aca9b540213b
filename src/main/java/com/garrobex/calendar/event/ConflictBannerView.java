/*
 * Shows a day-view banner whose text and icon depend on a conflict state, and slides the embedded
 * schedule in or out when the banner is tapped. A requested scroll is stored as a pending action
 * and posted only once the banner is both expanded and visible. setConflictState, expand and
 * scrollToTime each check that condition from their own side, so callers can invoke them in any
 * order.
 */
package com.garrobex.calendar.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.schedule.ScheduleView;

/**
 * This frame has the view for displaying attention banners of the day view that can be expanded or hidden.
 */
public class ConflictBannerView extends LinearLayout {
    private ScheduleView scheduleView;
    private TextView conflictText;
    private ImageView showHideIcon;
    private View bannerView;
    private View iconView;
    /**
     * Height in pixels from the dimension resource; its negative, truncated to int, is the
     * collapsed offset of the schedule.
     */
    private float bannerHeight;
    /**
     * Flips as soon as expand() or collapse() is called, before the slide animation finishes.
     */
    private boolean expanded;
    /**
     * Holds at most one scroll: a newer scrollToTime call replaces one that has not run yet, and
     * runPendingScroll clears it after posting.
     */
    private Runnable pendingScrollAction;

    public ConflictBannerView(Context context) {
        this(context, null);
    }

    public ConflictBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConflictBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ConflictBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout's children to this view, which is why
        // the findViewById calls below can find them.
        inflater.inflate(R.layout.conflict_banner, this);

        bannerHeight = context.getResources().getDimension(R.dimen.attention_banner_dayview_height);

        showHideIcon = (ImageView) findViewById(R.id.showHide);
        scheduleView = (ScheduleView) findViewById(R.id.schedule);
        conflictText = (TextView) findViewById(R.id.conflict_text);
        bannerView = findViewById(R.id.conflict_banner);
        iconView = findViewById(R.id.conflict_icon);

        // Tapping anywhere on the banner row switches between expanded and collapsed.
        bannerView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleExpanded();
                    }
                });
    }

    public ScheduleView getScheduleView() {
        return scheduleView;
    }

    /**
     * State 1 shows the banner with the conflict icon, state 2 shows it with the icon hidden, and
     * any other value hides the whole view. If the banner is already expanded, becoming visible is
     * the point where a waiting scroll can finally run.
     */
    public void setConflictState(int state) {
        switch (state) {
            case 1: // conflicting meetings
                setVisibility(VISIBLE);
                bannerView.setVisibility(VISIBLE);
                conflictText.setText(R.string.meeting_conflicts);
                iconView.setVisibility(VISIBLE);
                if (expanded) {
                    runPendingScroll();
                }
                break;
            case 2: // adjacent meetings
                setVisibility(VISIBLE);
                bannerView.setVisibility(VISIBLE);
                conflictText.setText(R.string.meeting_adjacent);
                // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift
                // between the two states.
                iconView.setVisibility(INVISIBLE);
                if (expanded) {
                    runPendingScroll();
                }
                break;
            default:
                setVisibility(GONE);
                iconView.setVisibility(INVISIBLE);
                bannerView.setVisibility(GONE);
        }
    }

    /**
     * returns true if the banner is expanded
     */
    public boolean isExpanded() {
        return expanded;
    }

    private void toggleExpanded() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * Expands the banner.
     */
    public void expand() {
        expanded = true;

        // The schedule is made visible before animating because collapse leaves it GONE.
        scheduleView.setVisibility(View.VISIBLE);
        // The slide starts at minus the banner height and ends at zero.
        SlideAnimation expandAnim = new SlideAnimation(
                scheduleView, (int) -bannerHeight, 0);
        scheduleView.startAnimation(expandAnim);

        showHideIcon.setRotation(180f);
        // A hidden banner keeps its pending scroll until setConflictState makes it visible.
        if (getVisibility() == View.VISIBLE) {
            runPendingScroll();
        }
    }

    /**
     * Collapses the banner.
     */
    public void collapse() {
        expanded = false;

        // The slide runs from zero to minus the banner height. The schedule stays VISIBLE during
        // the slide and is set GONE only in onAnimationEnd; hiding it earlier would cut the
        // animation off.
        SlideAnimation collapseAnim = new SlideAnimation(
                scheduleView, 0, (int) -bannerHeight);
        collapseAnim.setAnimationListener(
                new com.android.phone.common.animation.AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scheduleView.setVisibility(View.GONE);
                    }
                });
        scheduleView.startAnimation(collapseAnim);
        showHideIcon.setRotation(0f);
    }

    /**
     * Scrolls to the correct row so that {@code time} is displayed on the screen
     * @param time the time of day, in milliseconds, to scroll to
     * @param animate true if the scrolling should be animated
     */
    public void scrollToTime(final long time, final boolean animate) {
        // Converts the time of day into a pixel offset. With a cell height of 120 and 9:30
        // (34,200,000 ms), 120 * 34200000 / 3600000 gives 1140. Multiplying before dividing keeps
        // the partial hour, which dividing first would truncate away.
        pendingScrollAction = new Runnable() {
            @Override
            public void run() {
                long hour = 3600000L;
                long cellHeight = scheduleView.getCellHeight();
                long topOfDay = cellHeight * time / hour;
                scheduleView.scrollTimeOfDayTo((int) topOfDay, animate);
            }
        };

        // Otherwise the action waits for expand() or setConflictState() to run it.
        if (expanded && getVisibility() == VISIBLE) {
            runPendingScroll();
        }
    }

    /**
     * Posting to the view's message queue runs the scroll after pending layout work. The field is
     * cleared at once, so the same action cannot be posted twice.
     */
    private void runPendingScroll() {
        if (pendingScrollAction != null) {
            post(pendingScrollAction);
            pendingScrollAction = null;
        }
    }

}
