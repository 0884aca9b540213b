/*
 * Copies layout ids out of R so code can reach them through res.Layouts instead of importing R.
 */
package res;

import com.garrobex.calendar.R;

/**
 * Layouts, each equal to the R field of the same name.
 */
public final class Layouts {

    public static final int multi_select_highlightable_layout = R.layout.multi_select_highlightable_layout;
    public static final int color_picker_swatch = R.layout.color_picker_swatch;

    private Layouts() {
    }
}
