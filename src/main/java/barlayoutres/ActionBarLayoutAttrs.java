/*
 * Gathers ActionBarLayout's styleable array and attribute indexes under short names, so code
 * reading those attributes can use them through this class. The private constructor keeps it from
 * being instantiated.
 */
package barlayoutres;

import com.garrobex.calendar.R;

/**
 * The attributes of com.garrobex.ui.actionbarlayout.ActionBarLayout, each equal to the R field of the same name.
 */
public final class ActionBarLayoutAttrs {

    public static final int[] styleable = R.styleable.ActionBarLayout;

    public static final int orientation = R.styleable.ActionBarLayout_orientation;

    public static final int drawerHandle = R.styleable.ActionBarLayout_drawerHandle;

    private ActionBarLayoutAttrs() {
    }
}
