/*
 * Copies one theme attribute id out of R so code can reach it through res.Attrs.
 */
package res;

import com.garrobex.calendar.R;

/**
 * Theme attributes, each equal to the R field of the same name.
 */
public final class Attrs {

    public static final int multiSelectItemBackground = R.attr.multiSelectItemBackground;

    private Attrs() {
    }
}
