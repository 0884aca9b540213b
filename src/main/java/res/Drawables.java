/*
 * Copies one drawable id out of R so code can reach it through res.Drawables.
 */
package res;

import com.garrobex.calendar.R;

/**
 * Drawables, each equal to the R field of the same name.
 */
public final class Drawables {

    public static final int color_picker_swatch_border = R.drawable.color_picker_swatch_border;

    private Drawables() {
    }
}
