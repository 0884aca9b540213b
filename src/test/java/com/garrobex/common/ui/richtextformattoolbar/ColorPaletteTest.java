/*
 * Checks ColorPalette's swatches and selection. Each swatch view carries its colour int as tag and
 * has a content description. A click reports that colour to the listener and selects it, and
 * selectColor returns whether the colour belongs to the palette.
 */
package com.garrobex.common.ui.richtextformattoolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPaletteTest {

    @Test
    public void tappingASwatchPicksItsColourAndOnlyPaletteColoursCanBeSelected() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ColorPalette palette = new ColorPalette(activity);
        final List<Integer> picked = new ArrayList<>();
        palette.setOnColorPickerListener(picked::add);

        // findViewWithTag compares tags with equals, so the int literal is boxed to an Integer
        // that matches the swatch's tag.
        final View red = palette.findViewWithTag(-52429);
        assertEquals("Red", red.getContentDescription().toString());
        red.performClick();
        assertEquals(List.of(-52429), picked);
        assertEquals(-52429, palette.getSelectedColor());

        assertTrue(palette.selectColor(Color.BLACK));
        // A colour outside the palette returns false and leaves black selected, as the next assert
        // shows.
        assertFalse(palette.selectColor(0xFF123456));
        assertEquals(Color.BLACK, palette.getSelectedColor());
    }
}
