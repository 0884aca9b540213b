/*
 * Week schedule fragment that shows seven days per page in FullWeekLayout pages.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;

import com.garrobex.calendar.Preferences;

public class FullWeekFragment extends BaseScheduleFragment2
{
    private static final int DAYSPERPAGE = 7;

    @Override
    protected int getDaysPerPage() {
        return DAYSPERPAGE;
    }

    @Override
    protected ScheduleLayout2 createPage(Context context) {
        return new FullWeekLayout(context);
    }

    @Override
    public void onResume() {
        // Reads the preferred first day before the base onResume runs, so a changed preference
        // applies on return.
        firstDayOfWeek = Preferences.getFirstDayOfWeek(getActivity());
        super.onResume();
    }
}
