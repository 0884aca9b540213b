/*
 * Shows a test layout of month views and logs how they respond to touch, click and selection.
 * onCreateView wires the listeners. Touches and selection changes are only logged, while a click
 * also toggles the compact month view's selected state. On first creation it colours one week
 * view's vertical outline and leaves it alone when state is restored. The home-fragment hooks
 * return null or 0 or do nothing, so the fragment does nothing when positioned or handed calendar
 * events.
 */
package com.garrobex.calendar.ui.month.sandbox;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.R;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.base.AbstractHomeFragment;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthHeaderView;
import com.garrobex.calendar.ui.month.AbstractMonthView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.compact.CompactMonthView;
import com.garrobex.calendar.ui.ViewUtils.OnViewSelectedListener;

public class MonthSandboxFragment extends AbstractHomeFragment
        implements View.OnClickListener, View.OnTouchListener,
        CalendarController.EventHandler,
        OnViewSelectedListener {

    /**
     * This field is null until onCreateView runs, which is why onClick checks it.
     */
    private CompactMonthView monthView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        LogUtils.debug("MonthSandboxFragment", "onCreateView");
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.month_sandbox_fragment, container, false);

        monthView = (CompactMonthView) root.findViewById(R.id.month_sandbox_fragment_view);

        root.findViewById(R.id.month_sandbox_fragment_touch_test).setOnTouchListener(this);
        root.findViewById(R.id.month_sandbox_fragment_click_test).setOnClickListener(this);

        // The selection test view may be any of four month view types, each with its own setter. A
        // view that matches none of them gets no listener and logs nothing.
        final View view = root.findViewById(R.id.month_sandbox_fragment_selected_test);
        if (view instanceof AbstractDateView) {
            ((AbstractDateView) view).setOnSelectedChangeListener(this);
        } else if (view instanceof AbstractMonthWeekView) {
            ((AbstractMonthWeekView) view).setOnSelectedChangeListener(this);
        } else if (view instanceof AbstractMonthHeaderView) {
            ((AbstractMonthHeaderView) view).setOnSelectedChangeListener(this);
        } else if (view instanceof AbstractMonthView) {
            ((AbstractMonthView) view).setOnSelectedChangeListener(this);
        }

        // The cast requires the layout's view to be an AbstractMonthWeekView; any other type
        // throws ClassCastException.
        final AbstractMonthWeekView defaultInstanceDataWeekView =
                (AbstractMonthWeekView) root.findViewById(R.id.month_sandbox_fragment_instance_state_test);
        // The colour is set only on first creation, so after recreation the view shows whatever
        // outline colour it comes back with.
        if (savedInstanceState == null) {
            defaultInstanceDataWeekView.getCommonData()
                    .setVerticalOutlineColour(android.support.v4.content.ContextCompat.getColor(inflater.getContext(), R.color.Purple_200));
        }

        return root;
    }

    @Override
    public View getTodayView() {
        return null;
    }

    @Override
    protected void applyPosition(final long position, final int hour) {
    }

    /**
     * A mask with no bits set; together with the empty handleEvent, any event that does arrive is
     * ignored.
     */
    @Override
    public long getEventMask() {
        return 0;
    }

    @Override
    public void handleEvent(final Context context, final CalendarController.EventInfo event) {
    }

    @Override
    public void onDeregistered() {
    }

    /**
     * Returning false leaves the touch unconsumed, so the view's own touch handling still runs
     * after the log.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        LogUtils.debug("MonthSandboxFragment", "onTouchTest type=%s", v.getClass().getSimpleName());
        return false;
    }

    @Override
    public void onClick(final View v) {
        LogUtils.debug("MonthSandboxFragment", "onClickTest type=%s", v.getClass().getSimpleName());
        if (monthView != null) {
            // Each click flips the selected state, so two clicks restore the original state.
            monthView.setSelected(!monthView.isSelected());
        }
    }

    @Override
    public void onViewSelected(final View v, final boolean selected) {
        LogUtils.debug("MonthSandboxFragment", "onSelectedTest selected=%b type=%s", selected,
                v.getClass().getSimpleName());
    }
}
