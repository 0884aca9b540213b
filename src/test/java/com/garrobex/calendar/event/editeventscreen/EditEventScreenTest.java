/*
 * Builds EditEventScreenActivity under Robolectric and clicks its start-date view. It then idles
 * the main looper so the queued fragment work runs. Only after that does it look up the
 * DatePickerFragment by its tag and check that the picker's dialog is showing, which is why the
 * idle has to come before the lookup.
 */
package com.garrobex.calendar.event.editeventscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garrobex.calendar.R;
import com.garrobex.common.ui.datepicker.DatePickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The prototype edit screen: its start date opens the date picker. */
@RunWith(RobolectricTestRunner.class)
public class EditEventScreenTest {
    @Test
    public void startDateOpensThePicker() {
        final EditEventScreenActivity activity = Robolectric.setupActivity(EditEventScreenActivity.class);
        activity.findViewById(R.id.start_date).performClick();
        ShadowLooper.idleMainLooper();
        final DatePickerFragment picker =
                (DatePickerFragment) activity.getFragmentManager().findFragmentByTag("DatePickerFragment");
        assertNotNull(picker);
        assertTrue(picker.getDialog().isShowing());
    }
}
