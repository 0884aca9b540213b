/*
 * Checks how ColorPickerSwatch.bind sets its check mark and how a click is reported. bind takes
 * the context, the category, whether it is assigned, the colours already in use and a callback. An
 * assigned swatch shows the check; a click hides it and passes the category to the callback,
 * collected here in picked.
 */
package com.garrobex.common.ui.categories;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.Ids;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerSwatchTest {

    @Test
    public void theCheckShowsTheAssignedCategoryAndAClickTogglesItAndReportsTheCategory() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CategoryValue red = new CategoryValue(0xffff0000);
        List<CategoryValue> picked = new ArrayList<>();
        ColorPickerSwatch swatch = new ColorPickerSwatch(activity, null);
        // Null is accepted for the colours in use when the swatch is assigned.
        swatch.bind(activity, red, true, null, picked::add);
        View check = swatch.findViewById(Ids.color_picker_swatch_check);
        assertEquals(View.VISIBLE, check.getVisibility());

        swatch.performClick();
        assertEquals(View.GONE, check.getVisibility());
        assertEquals(List.of(red), picked);

        // Unassigned: checked (in grey) only when its colour is one of the given colours.
        ColorPickerSwatch inUse = new ColorPickerSwatch(activity, null);
        // A null callback is accepted here, since these swatches are never clicked.
        inUse.bind(activity, red, false, new int[] {0xff00ff00, 0xffff0000}, null);
        assertEquals(View.VISIBLE, inUse.findViewById(Ids.color_picker_swatch_check).getVisibility());
        ColorPickerSwatch free = new ColorPickerSwatch(activity, null);
        free.bind(activity, red, false, new int[] {0xff00ff00}, null);
        assertEquals(View.GONE, free.findViewById(Ids.color_picker_swatch_check).getVisibility());
    }
}
