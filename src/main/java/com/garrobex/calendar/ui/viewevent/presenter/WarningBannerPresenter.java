/*
 * Shows a warning banner when the viewed instance conflicts with, or sits next to, other
 * instances, with an expandable schedule that draws them as tiles. The target instance, the
 * neighbouring instances and the user's time zone reach a WarningState tracker through the
 * setters, and its onComplete override runs updateWarning and then applyExpansion if the banner is
 * already expanded. Taps on the container toggle bannerExpanded, which is saved to and restored
 * from the instance-state Bundle. The schedule is shown or hidden at once only when the state is
 * complete; otherwise onComplete applies it later. Each toggle is reported to telemetry.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.event.Event;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.schedule.AllDayLayout;
import com.garrobex.calendar.ui.schedule.EventTileView;
import com.garrobex.calendar.ui.schedule.ScheduleView;
import com.garrobex.calendar.ui.schedule.TimeOfDayLayout;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class WarningBannerPresenter {
    private final View rootView;
    private final View containerView;
    private final TextView labelView;
    private final View controlView;
    private final ScheduleView scheduleView;

    private final WarningState state = new WarningState();

    /**
     * Read once from resources; cellPadding pads every tile and tileAlpha is passed to every tile
     * binding.
     */
    private final int cellPadding;
    private final int tileAlpha;

    /**
     * False until a tap or a restored Bundle changes it; onSaveInstanceState writes it under
     * "state_key_banner_expanded".
     */
    private boolean bannerExpanded;

    public WarningBannerPresenter(final View root) {
        Preconditions.checkNotNull(root, "WarningBannerPresenter: root view is null");

        rootView = root;
        containerView = rootView.findViewById(R.id.view_event_fragment_warning_container);
        labelView = (TextView)rootView.findViewById(R.id.view_event_fragment_warning_label);
        controlView = rootView.findViewById(R.id.view_event_fragment_warning_control);
        scheduleView = (ScheduleView)rootView.findViewById(R.id.view_event_fragment_warning_schedule);

        Preconditions.checkNotNull(containerView, "WarningBannerPresenter: container view is null");
        Preconditions.checkNotNull(labelView, "WarningBannerPresenter: label view is null");
        Preconditions.checkNotNull(controlView, "WarningBannerPresenter: control view is null");
        Preconditions.checkNotNull(scheduleView, "WarningBannerPresenter: schedule view is null");

        final Resources res = rootView.getContext().getResources();
        cellPadding = res.getDimensionPixelSize(R.dimen.cell_default_padding);
        tileAlpha = res.getInteger(R.integer.event_tile_alpha);

        scheduleView.setMaxUnexpandedAllDayHeight(res.getDimensionPixelSize(R.dimen.event_info_max_unexpanded_all_day_height));
        scheduleView.setMaxExpandedAllDayHeight(res.getDimensionPixelSize(R.dimen.event_info_max_expanded_all_day_height));

        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setExpanded(v.getContext(), !bannerExpanded);
            }
        });
    }

    public void onRestoreInstanceState(final Bundle bundle) {
        // A null Bundle leaves bannerExpanded unchanged. Restoring goes through setExpanded, so a
        // restored true also sends the banner telemetry event.
        if (bundle != null) {
            setExpanded(rootView.getContext(), bundle.getBoolean("state_key_banner_expanded", false));
        }
    }

    public void onSaveInstanceState(final Bundle bundle) {
        bundle.putBoolean("state_key_banner_expanded", bannerExpanded);
    }

    public void setTargetInstance(final AbstractInstance instance) {
        Preconditions.checkNotNull(instance, "WarningBannerPresenter: targetInstance is null");
        state.setTargetInstance(instance);
    }

    public void setNeighbouringInstances(final List<AbstractInstance> instances) {
        Preconditions.checkNotNull(instances, "WarningBannerPresenter: neighbouringInstances is null");
        state.setNeighbouringInstances(instances);
    }

    public void setUserTimezone(final UserTimezone timezone) {
        Preconditions.checkNotNull(timezone, "WarningBannerPresenter: userTimezone is null");
        state.setUserTimezone(timezone);
    }

    private void updateWarning() {
        final Context context = rootView.getContext();
        final AbstractInstance target = state.targetInstance;
        final List<AbstractInstance> instances = state.neighbouringInstances;

        // A conflict takes precedence over adjacency. With neither, the method returns before
        // touching the schedule, and the container keeps whatever visibility it had.
        if (target.conflictsWithAny(instances)) {
            labelView.setText(context.getString(R.string.meeting_conflicts));
        } else if (target.overlapsAnyNow(instances)) {
            labelView.setText(context.getString(R.string.meeting_adjacent));
        } else { // No warning to show.
            return;
        }

        final long startMillis = target.getStartMillis();
        final GregorianCalendar calendar = new GregorianCalendar(state.userTimezone.getTimeZone());
        calendar.setTimeInMillis(startMillis);

        // Old tiles are cleared first so a repeated update does not stack tiles.
        scheduleView.clearEventTiles();
        scheduleView.setDateTarget(startMillis);

        // Draw all instances we have.
        for (AbstractInstance i : instances) {
            // The target is skipped here and drawn by the next call, so its tile is added after
            // all the others.
            if (!i.equals(target)) {
                createTile(i);
            }
        }

        // Draw target last.
        createTile(target).setTextColor(Color.WHITE);

        containerView.setVisibility(View.VISIBLE);
    }

    private void setExpanded(final Context context, final boolean expanded) {
        // A call with the current value does nothing, so telemetry fires only on a real change.
        if (expanded != bannerExpanded) {
            bannerExpanded = expanded;

            // Before the tracker has all three inputs the flag is only stored; onComplete applies
            // it later.
            if (state.isComplete()) {
                applyExpansion();
            }

            // Send telemetry for setting the banner expanded/closed.
            ViewEventTelemetry.reportConflictBanner(context, expanded);
        }
    }

    private void applyExpansion() {
        if (bannerExpanded) {
            // setDuration(0) turns the control view at once: 180 degrees when expanded, 0 when
            // collapsed.
            controlView.animate().rotationX(180).setDuration(0).start();
            scheduleView.setVisibility(View.VISIBLE);
            // Scroll after a short delay, once the schedule view is shown.
            scheduleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: a 14:30 start in the user's zone with a cell height of 100 gives
                    // (14 h + 30 min) * 100 / 1 h = 1450 as the scroll offset. The product is
                    // computed as a long before the cast to int.
                    final GregorianCalendar calendar = new GregorianCalendar(state.userTimezone.getTimeZone());
                    calendar.setTimeInMillis(state.targetInstance.getStartMillis());

                    // Scroll the timeline to the target instance.
                    final long hOffset = DateUtils.HOUR_IN_MILLIS * calendar.get(GregorianCalendar.HOUR_OF_DAY);
                    final long mOffset = DateUtils.MINUTE_IN_MILLIS * calendar.get(GregorianCalendar.MINUTE);
                    final int offset = (int)(((hOffset + mOffset) * scheduleView.getCellHeight()) / DateUtils.HOUR_IN_MILLIS);

                    scheduleView.scrollTimeOfDayTo(offset, false);
                }
            }, 200);

        } else {
            controlView.animate().rotationX(0).setDuration(0).start();
            scheduleView.setVisibility(View.GONE);
        }
    }

    /**
     * Instances that Event.spansDay treats as whole-day go into the all-day layout, others into
     * the time-of-day grid. A tile is added only when its params are valid, but it is returned
     * either way so the caller can style it.
     */
    private EventTileView createTile(final AbstractInstance instance) {
        final EventTileView tile = new EventTileView(rootView.getContext());
        tile.setPadding(cellPadding, cellPadding, 0, 0);

        final boolean allDay = Event.spansDay(instance.isAllDay(), instance.getStartMillis(), instance.getEndMillis());

        // Configure a LayoutParams to hold the information for adding this tile.
        if (allDay) {
            final AllDayLayout.ColumnParams params = new AllDayLayout.ColumnParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ScheduleUtils.bindEntityTile(instance, tile, tileAlpha, 0);
            ScheduleUtils.initAllDayLayout(scheduleView, params, instance.getEventId(), instance.getStartDay(), instance.getEndDay());

            if (scheduleView.isValidAllDayParams(params)) {
                scheduleView.addAllDayView(tile, params);
            }
        } else {
            final TimeOfDayLayout.ScheduleLayoutParams params = new TimeOfDayLayout.ScheduleLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ScheduleUtils.bindEntityTile(instance, tile, tileAlpha, 1);
            ScheduleUtils.initTimeOfDayLayout(scheduleView, params, 0, instance.getEventId(), instance.getStartDay(), instance.getEndDay(),
                    instance.getStartMinute(), instance.getEndMinute());

            if (scheduleView.isValidTimeOfDayParams(params)) {
                scheduleView.addTimeOfDayView(tile, params);
            }
        }

        return tile;
    }

    /**
     * Holds the three inputs. The setters mark ids 34, 35 and 43, the same ids createPendingIds
     * lists, and updateWarning reads these fields directly.
     */
    private class WarningState extends PendingIdTracker {
        public AbstractInstance targetInstance;
        public List<AbstractInstance> neighbouringInstances;
        public UserTimezone userTimezone;

        public void setTargetInstance(final AbstractInstance instance) {
            this.targetInstance = instance;
            markDone(34);
        }

        public void setNeighbouringInstances(final List<AbstractInstance> neighbouringInstances) {
            this.neighbouringInstances = neighbouringInstances;
            markDone(35);
        }

        public void setUserTimezone(final UserTimezone userTimezone) {
            this.userTimezone = userTimezone;
            markDone(43);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(34, 35, 43);
        }

        @Override
        protected void onComplete() {
            updateWarning();

            // If we're meant to be expanded, now's the time to do it since we have all the info we need.
            if (bannerExpanded) {
                applyExpansion();
            }
        }
    }
}
