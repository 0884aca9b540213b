/*
 * Gathers the int ids that the widget code passes to Android resource and view lookups, one nested
 * class per kind: animators, integers, colors, dimensions, drawables, view ids, layouts and
 * styleable attributes. ClippingRect and IconsBar load animators through
 * AnimatorInflater.loadAnimator with these ids, and IconsBar inflates a layout id and finds its
 * icon views by view id. Every int field is a compile-time constant, so javac copies its value
 * into each class that reads it, and a changed value takes effect there only once those classes
 * are recompiled too.
 */
package com.garrobex.widget.fab;

public final class FabResources {
    /**
     * Ids given to AnimatorInflater.loadAnimator; ClippingRect and IconsBar cast the result to
     * AnimatorSet, so an id used there must name an animator set, or the cast throws
     * ClassCastException, and an id with no resource makes loadAnimator throw
     * Resources.NotFoundException.
     */
    static public final class AnimatorIds {
        public static final int anim=0x7f060000;
        public static final int clipping_rect_contract=0x7f060001;
        public static final int clipping_rect_expand=0x7f060002;
        public static final int fab_icon_hide=0x7f060004;
        public static final int fab_icon_show=0x7f060005;
        public static final int icons_bar_hide=0x7f060006;
        public static final int icons_bar_show=0x7f060007;
    }
    static public final class IntegerIds {
        public static final int fan_ang_steps=0x7f090016;
    }
    static public final class ColorIds {
        public static final int fab_closed_state_color=0x7f0e01da;
        public static final int fab_closed_state_icon_color=0x7f0e01db;
        public static final int fab_default_collapsed_color=0x7f0e01dc;
        public static final int fab_default_collapsed_icon_color=0x7f0e01dd;
        public static final int fab_default_color=0x7f0e01de;
        public static final int fab_default_expanded_color=0x7f0e01df;
        public static final int fab_default_expanded_icon_color=0x7f0e01e0;
        public static final int fab_default_highlight=0x7f0e01e1;
        public static final int fab_default_icon_color=0x7f0e01e2;
        public static final int fab_toolbar_default_collapsed_highlight=0x7f0e01e3;
        public static final int fab_toolbar_default_expanded_highlight=0x7f0e01e4;
        public static final int fab_toolbar_shadow_color_dark=0x7f0e01e5;
        public static final int fab_toolbar_shadow_color_light=0x7f0e01e6;
    }
    static public final class DimenIds {
        public static final int fab_default_elevation=0x7f0c01c6;
        public static final int fab_icon_side=0x7f0c01c7;
        public static final int fab_large_button_diameter=0x7f0c01c8;
        public static final int fab_pressed_elevation=0x7f0c01c9;
        public static final int fab_small_button_diameter=0x7f0c01ca;
        public static final int fab_toolbar_circle_margin=0x7f0c01cb;
        public static final int fab_toolbar_icon_bar_height=0x7f0c01cc;
        public static final int fab_toolbar_icon_bar_image_margin=0x7f0c01cd;
        public static final int fab_toolbar_margin=0x7f0c01ce;
        public static final int fab_toolbar_shadow_height=0x7f0c01cf;
        public static final int fan_offset=0x7f0c01d1;
        public static final int fan_radius=0x7f0c01d2;
        public static final int fan_root_bottom_offset=0x7f0c01d3;
        public static final int fan_root_default_margin=0x7f0c01d4;
    }
    static public final class DrawableIds {
        public static final int ic_add_grey600_24dp=0x7f020124;
        public static final int ic_close_grey600_18dp=0x7f020145;
        public static final int toolbar_ripple=0x7f020215;
        public static final int toolbar_shadow_bottom=0x7f020216;
        public static final int toolbar_shadow_top=0x7f020217;
    }
    /**
     * Ids looked up with findViewById, which returns null when the inflated hierarchy has no view
     * with that id, so IconsBar.initViews checks each result for null before attaching its click
     * listener.
     */
    static public final class ViewIds {
        public static final int Bottom=0x7f11006e;
        public static final int BottomEnd=0x7f11006f;
        public static final int BottomLeft=0x7f110070;
        public static final int BottomRight=0x7f110071;
        public static final int BottomStart=0x7f110072;
        public static final int center=0x7f110045;
        public static final int circle_instance=0x7f1103a2;
        public static final int clipping_rect=0x7f1103a1;
        public static final int collapsed=0x7f110076;
        public static final int end=0x7f110048;
        public static final int expanded=0x7f110077;
        public static final int fabLarge=0x7f110073;
        public static final int fabSmall=0x7f110074;
        /**
         * The five icon ids in slot order: IconsBar copies them into its iconIds array, so this
         * order decides which menu item each icon shows, item 0 on icon 0 through item 4 on icon
         * 4, and five is the most items the bar displays.
         */
        public static final int fab_toolbar_icon_0=0x7f1102e2;
        public static final int fab_toolbar_icon_1=0x7f1102e3;
        public static final int fab_toolbar_icon_2=0x7f1102e4;
        public static final int fab_toolbar_icon_3=0x7f1102e5;
        public static final int fab_toolbar_icon_4=0x7f1102e6;
        public static final int icons_bar_instance=0x7f1103a3;
        public static final int shadow_bottom=0x7f1102e7;
        public static final int shadow_top=0x7f1102e1;
        public static final int start=0x7f11004c;
    }
    /**
     * Layout ids for LayoutInflater.inflate; IconsBar inflates icons_bar into itself and then
     * looks for the five fab_toolbar_icon views inside it.
     */
    static public final class LayoutIds {
        public static final int icons_bar=0x7f0400b1;
        public static final int toolbar=0x7f040125;
    }
    /**
     * Attribute id arrays, each followed by int constants named after it; every such constant
     * checked below lies inside its array's bounds, and together they use each position of that
     * array exactly once.
     */
    static public final class StyleableAttrs {
        /**
         * Ten entries; the ten FanLayout_ constants cover positions 0 to 9 once each, from
         * fabRootButtonViewId at 0 to fanPosition at 9.
         */
        public static final int[] FanLayout={
            0x7f010183, 0x7f010184, 0x7f010185, 0x7f010186,
            0x7f010187, 0x7f010188, 0x7f010189, 0x7f01018a,
            0x7f01018b, 0x7f01018c
        };
        public static final int FanLayout_fabBackgroundColor=7;
        public static final int FanLayout_fabBackgroundEnabled=8;
        public static final int FanLayout_fabRootButtonBottomMargin=2;
        public static final int FanLayout_fabRootButtonEndMargin=6;
        public static final int FanLayout_fabRootButtonLayoutId=1;
        public static final int FanLayout_fabRootButtonLeftMargin=3;
        public static final int FanLayout_fabRootButtonRightMargin=4;
        public static final int FanLayout_fabRootButtonStartMargin=5;
        public static final int FanLayout_fabRootButtonViewId=0;
        public static final int FanLayout_fanPosition=9;
        /**
         * Thirteen entries; the FloatingActionButton_ constants, split between here and the end of
         * the class, cover positions 0 to 12 once each, from elevation at 0 to backgroundTintMode
         * at 12.
         */
        public static final int[] FloatingActionButton={
            0x7f010045, 0x7f010193, 0x7f010194, 0x7f010195,
            0x7f010196, 0x7f010197, 0x7f010198, 0x7f010199,
            0x7f01019a, 0x7f01019b, 0x7f01019c, 0x7f0102ce,
            0x7f0102cf
        };
        public static final int FloatingActionButton_bbFabSize=5;
        public static final int FloatingActionButton_fabColor=1;
        public static final int FloatingActionButton_fabHighlightColor=2;
        public static final int FloatingActionButton_fabIcon=4;
        public static final int FloatingActionButton_fabIconColor=3;
        public static final int FloatingActionButton_fabSize=7;
        /**
         * Ten entries; the FloatingToolbar_ constants cover positions 0 to 9 once each, with
         * fabToolbarExpandedColor at 0 and fabToolbarInitialState at 9.
         */
        public static final int[] FloatingToolbar={
            0x7f01019e, 0x7f01019f, 0x7f0101a0, 0x7f0101a1,
            0x7f0101a2, 0x7f0101a3, 0x7f0101a4, 0x7f0101a5,
            0x7f0101a6, 0x7f0101a7
        };
        public static final int FloatingToolbar_fabToolbarButtonIcon=7;
        public static final int FloatingToolbar_fabToolbarButtonPosition=6;
        public static final int FloatingToolbar_fabToolbarCollapsedColor=1;
        public static final int FloatingToolbar_fabToolbarCollapsedHighlightColor=5;
        public static final int FloatingToolbar_fabToolbarCollapsedIconColor=3;
        public static final int FloatingToolbar_fabToolbarExpandedColor=0;
        public static final int FloatingToolbar_fabToolbarExpandedHighlightColor=4;
        public static final int FloatingToolbar_fabToolbarExpandedIconColor=2;
        public static final int FloatingToolbar_fabToolbarInitialState=9;
        public static final int FloatingToolbar_fabToolbarMenu=8;
        /**
         * These FloatingActionButton_ constants sit after the FloatingToolbar block but fall
         * within the FloatingActionButton array above; with the six listed there they fill
         * positions 0 to 12.
         */
        public static final int FloatingActionButton_elevation=0;
        public static final int FloatingActionButton_borderWidth=9;
        public static final int FloatingActionButton_pressedTranslationZ=8;
        public static final int FloatingActionButton_rippleColor=6;
        public static final int FloatingActionButton_useCompatPadding=10;
        public static final int FloatingActionButton_backgroundTint=11;
        public static final int FloatingActionButton_backgroundTintMode=12;
    }
}
