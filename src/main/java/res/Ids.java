/*
 * Copies view ids out of R so code can reach them through res.Ids without importing the app's R
 * class.
 */
package res;

import com.garrobex.calendar.R;

/**
 * View ids, each equal to the R field of the same name.
 */
public final class Ids {

    /**
     * Each constant holds the same int as its R field, so it matches views inflated from the app's
     * layouts.
     */
    public static final int multi_select_highlight = R.id.multi_select_highlight;
    public static final int multi_select_check = R.id.multi_select_check;
    public static final int multi_select_avatar = R.id.multi_select_avatar;
    public static final int multi_select_label = R.id.multi_select_label;
    public static final int color_picker_swatch_image = R.id.color_picker_swatch_image;
    public static final int color_picker_swatch_check = R.id.color_picker_swatch_check;

    private Ids() {
    }
}
