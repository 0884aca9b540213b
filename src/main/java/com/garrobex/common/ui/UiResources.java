/*
 * Re-exposes the module's R resource ids as fields of nested holder classes, one holder per
 * resource type. Several types have two holders: StringResources and string, LayoutResources and
 * layout, IdResources and id, DimenResources and dimen, DrawableResources and drawable. Each field
 * holds the same int as its R counterpart, or the same array for styleables. Nothing here reads or
 * changes resources at run time; callers pass the ids to Android's resource APIs.
 */
package com.garrobex.common.ui;

/**
 * The resource ids of the common UI module, each equal to the R field of the same name.
 */
public final class UiResources {

    private UiResources() {
    }

    /**
     * String resource ids: resolve them with Context.getString, or hand them to APIs that take an
     * id, such as TextView.setText(int); concatenating one into text gives the number, not the
     * string.
     */
    public static final class StringResources {
        private StringResources() {
        }

        /**
         * Every field needs an R field of the same type and name, so removing a resource breaks
         * compilation here first.
         */
        public static final int commonui_request_permission_internet = R.string.commonui_request_permission_internet;
        public static final int commonui_action_search = R.string.commonui_action_search;
        /**
         * The palette entries are R.string ids, so what they yield is text from the string
         * resources, not a colour value.
         */
        public static final int commonui_rtf_colour_palette_red = R.string.commonui_rtf_colour_palette_red;
        public static final int commonui_rtf_colour_palette_crimson = R.string.commonui_rtf_colour_palette_crimson;
        public static final int commonui_rtf_colour_palette_violet = R.string.commonui_rtf_colour_palette_violet;
        public static final int commonui_rtf_colour_palette_purple = R.string.commonui_rtf_colour_palette_purple;
        public static final int commonui_rtf_colour_palette_midnightBlue = R.string.commonui_rtf_colour_palette_midnightBlue;
        public static final int commonui_rtf_colour_palette_mediumBlue = R.string.commonui_rtf_colour_palette_mediumBlue;
        public static final int commonui_rtf_colour_palette_dodgerBlue = R.string.commonui_rtf_colour_palette_dodgerBlue;
        public static final int commonui_rtf_colour_palette_deepSkyBlue = R.string.commonui_rtf_colour_palette_deepSkyBlue;
        public static final int commonui_rtf_colour_palette_skyBlue = R.string.commonui_rtf_colour_palette_skyBlue;
        public static final int commonui_rtf_colour_palette_darkCyan = R.string.commonui_rtf_colour_palette_darkCyan;
        public static final int commonui_rtf_colour_palette_darkSeaGreen = R.string.commonui_rtf_colour_palette_darkSeaGreen;
        public static final int commonui_rtf_colour_palette_limeGreen = R.string.commonui_rtf_colour_palette_limeGreen;
        public static final int commonui_rtf_colour_palette_oliveDrab = R.string.commonui_rtf_colour_palette_oliveDrab;
        public static final int commonui_rtf_colour_palette_khaki = R.string.commonui_rtf_colour_palette_khaki;
        public static final int commonui_rtf_colour_palette_gold = R.string.commonui_rtf_colour_palette_gold;
        public static final int commonui_rtf_colour_palette_orange = R.string.commonui_rtf_colour_palette_orange;
        public static final int commonui_rtf_colour_palette_orangeRed = R.string.commonui_rtf_colour_palette_orangeRed;
        public static final int commonui_rtf_colour_palette_brown = R.string.commonui_rtf_colour_palette_brown;
        public static final int commonui_rtf_colour_palette_white = R.string.commonui_rtf_colour_palette_white;
        public static final int commonui_rtf_colour_palette_lightGray = R.string.commonui_rtf_colour_palette_lightGray;
        public static final int commonui_rtf_colour_palette_gray = R.string.commonui_rtf_colour_palette_gray;
        public static final int commonui_rtf_colour_palette_dimGray = R.string.commonui_rtf_colour_palette_dimGray;
        public static final int commonui_rtf_colour_palette_black = R.string.commonui_rtf_colour_palette_black;
    }

    /**
     * Layout ids, the kind that LayoutInflater.inflate takes.
     */
    public static final class LayoutResources {
        private LayoutResources() {
        }

        public static final int commonui_fragment_search = R.layout.commonui_fragment_search;
        public static final int commonui_tree_list_item_wrapper = R.layout.commonui_tree_list_item_wrapper;
        public static final int commonui_rtf_color_button = R.layout.commonui_rtf_color_button;
    }

    /**
     * View ids as set by android:id in layouts; findViewById returns null when the inflated
     * hierarchy holds no view with that id.
     */
    public static final class IdResources {
        private IdResources() {
        }

        public static final int search = R.id.search;
        public static final int commonui_search_menu_button = R.id.commonui_search_menu_button;
        public static final int treeview_list_item_indicator = R.id.treeview_list_item_indicator;
        public static final int background_layer = R.id.background_layer;
        public static final int buttonsContainer = R.id.buttonsContainer;
        public static final int colorPicker = R.id.colorPicker;
        public static final int colorPickerStub = R.id.colorPickerStub;
        public static final int fontResizer = R.id.fontResizer;
        public static final int fontSizerStub = R.id.fontSizerStub;
        public static final int rtf_button_bold = R.id.rtf_button_bold;
        public static final int rtf_button_checkbox_list = R.id.rtf_button_checkbox_list;
        public static final int rtf_button_color_picker = R.id.rtf_button_color_picker;
        public static final int rtf_button_font_selector = R.id.rtf_button_font_selector;
        public static final int rtf_button_italic = R.id.rtf_button_italic;
        public static final int rtf_button_ordered_list = R.id.rtf_button_ordered_list;
        public static final int rtf_button_underline = R.id.rtf_button_underline;
        public static final int rtf_button_unordered_list = R.id.rtf_button_unordered_list;
    }

    /**
     * Theme attribute ids, not values: they must be resolved through a theme, for example with
     * Theme.resolveAttribute, to get what the current theme assigns.
     */
    public static final class Attr {
        private Attr() {
        }

        public static final int commonui_backgroundColourSecondary = R.attr.commonui_backgroundColourSecondary;
        public static final int commonui_textColourPrimary = R.attr.commonui_textColourPrimary;
    }

    /**
     * Colour resource ids; Resources.getColor or ContextCompat.getColor turns one into a colour
     * int, and getColorStateList is needed where the resource defines a state list.
     */
    public static final class ColorResources {
        private ColorResources() {
        }

        public static final int commonui_light_backgroundColourSecondary = R.color.commonui_light_backgroundColourSecondary;
        public static final int commonui_light_textColourPrimary = R.color.commonui_light_textColourPrimary;
        public static final int commonui_selected_state = R.color.commonui_selected_state;
        public static final int commonui_rtf_divider_inverse = R.color.commonui_rtf_divider_inverse;
        public static final int commonui_app_default_inactive_color = R.color.commonui_app_default_inactive_color;
        public static final int commonui_app_default_left_color = R.color.commonui_app_default_left_color;
        public static final int commonui_app_default_right_color = R.color.commonui_app_default_right_color;
        public static final int commonui_app_default_overlay_color = R.color.commonui_app_default_overlay_color;
        public static final int commonui_app_default_overlay_inactive_color = R.color.commonui_app_default_overlay_inactive_color;
    }

    /**
     * Second holder of layout ids beside LayoutResources; both read R.layout, so a name is found
     * only in the holder that declares it.
     */
    public static final class layout {
        public static final int commonui_participanttags_legacy_tag_details_fragment = R.layout.commonui_participanttags_legacy_tag_details_fragment;
    }

    /**
     * Second holder of view ids beside IdResources, read from R.id the same way.
     */
    public static final class id {
        public static final int legacy_tag_details_fragment_card_container = R.id.legacy_tag_details_fragment_card_container;
        public static final int legacy_tag_details_fragment_card_touch_sink = R.id.legacy_tag_details_fragment_card_touch_sink;
        public static final int legacy_tag_details_fragment_card_title = R.id.legacy_tag_details_fragment_card_title;
        public static final int legacy_tag_details_fragment_card_email = R.id.legacy_tag_details_fragment_card_email;
        public static final int legacy_tag_details_fragment_card_photo = R.id.legacy_tag_details_fragment_card_photo;
        public static final int legacy_tag_details_fragment_primary_action_button = R.id.legacy_tag_details_fragment_primary_action_button;
        public static final int legacy_tag_details_fragment_secondary_action_button = R.id.legacy_tag_details_fragment_secondary_action_button;
    }

    /**
     * Dimension ids: getDimensionPixelSize rounds the value to whole pixels, while getDimension
     * returns it as a float.
     */
    public static final class dimen {
        public static final int commonui_participanttags_legacy_tag_details_fragment_card_photo_dimension = R.dimen.commonui_participanttags_legacy_tag_details_fragment_card_photo_dimension;
        public static final int commonui_participanttags_tag_details_fragment_action_icon_size = R.dimen.commonui_participanttags_tag_details_fragment_action_icon_size;
    }

    /**
     * Second holder of string ids beside StringResources, resolved in the same way.
     */
    public static final class string {
        public static final int commonui_participanttags_legacy_tag_details_fragment_view_action_label = R.string.commonui_participanttags_legacy_tag_details_fragment_view_action_label;
        public static final int commonui_participanttags_legacy_tag_details_fragment_add_action_label = R.string.commonui_participanttags_legacy_tag_details_fragment_add_action_label;
        public static final int commonui_participanttags_legacy_tag_details_fragment_email_action_label = R.string.commonui_participanttags_legacy_tag_details_fragment_email_action_label;
        public static final int commonui_participanttags_tag_details_fragment_no_contacts_app_warning = R.string.commonui_participanttags_tag_details_fragment_no_contacts_app_warning;
        public static final int commonui_participanttags_tag_details_fragment_no_email_app_warning = R.string.commonui_participanttags_tag_details_fragment_no_email_app_warning;
    }

    /**
     * Drawable ids, loaded with ContextCompat.getDrawable or Resources.getDrawable.
     */
    public static final class drawable {
        public static final int commonui_ic_person_black_24dp = R.drawable.commonui_ic_person_black_24dp;
        public static final int commonui_ic_person_add_black_24dp = R.drawable.commonui_ic_person_add_black_24dp;
        public static final int commonui_ic_email_black_24dp = R.drawable.commonui_ic_email_black_24dp;
    }

    /**
     * Further dimension ids, held apart from the lowercase dimen holder; both read R.dimen.
     */
    public static final class DimenResources {
        public static final int commonui_tree_indicator_margin = R.dimen.commonui_tree_indicator_margin;
    }

    /**
     * Further drawable ids beside the lowercase drawable holder, read from R.drawable.
     */
    public static final class DrawableResources {
        public static final int commonui_collapsed = R.drawable.commonui_collapsed;
        public static final int commonui_expanded = R.drawable.commonui_expanded;
        public static final int commonui_rtf_format_button_selector_dark = R.drawable.commonui_rtf_format_button_selector_dark;
        public static final int commonui_rtf_format_button_selector_light = R.drawable.commonui_rtf_format_button_selector_light;
    }

    /**
     * A style resource id, usable wherever Android takes a style id, such as the defStyleRes
     * argument of obtainStyledAttributes.
     */
    public static final class StyleResources {
        public static final int TreeViewListStyle = R.style.TreeViewListStyle;
    }

    /**
     * Styleable entries come in two kinds: each int[] lists attribute ids for
     * obtainStyledAttributes, and each int named after it with a suffix is the index of one
     * attribute in the returned TypedArray.
     */
    public static final class StyleableResources {
        /**
         * The field refers to the same array object as R.styleable.TreeViewList, not a copy, so
         * writing into either changes both.
         */
        public static final int[] TreeViewList = R.styleable.TreeViewList;
        /**
         * An index, not an attribute id: the TypedArray getters take it as their index argument,
         * and TreeViewList[TreeViewList_collapsible] gives the attribute id it stands for.
         */
        public static final int TreeViewList_collapsible = R.styleable.TreeViewList_collapsible;
        public static final int TreeViewList_indent_width = R.styleable.TreeViewList_indent_width;
        public static final int TreeViewList_item_selected_background = R.styleable.TreeViewList_item_selected_background;
        public static final int TreeViewList_src_collapsed = R.styleable.TreeViewList_src_collapsed;
        public static final int TreeViewList_src_expanded = R.styleable.TreeViewList_src_expanded;
        /**
         * This second styleable group follows the same array-plus-index pattern; its indexes are
         * valid only with a TypedArray obtained from commonui_SwipeLayout.
         */
        public static final int[] commonui_SwipeLayout = R.styleable.commonui_SwipeLayout;
        public static final int commonui_SwipeLayout_commonui_bblSwipeInactiveColor = R.styleable.commonui_SwipeLayout_commonui_bblSwipeInactiveColor;
        public static final int commonui_SwipeLayout_commonui_bblSwipeLeftColor = R.styleable.commonui_SwipeLayout_commonui_bblSwipeLeftColor;
        public static final int commonui_SwipeLayout_commonui_bblSwipeLeftIcon = R.styleable.commonui_SwipeLayout_commonui_bblSwipeLeftIcon;
        public static final int commonui_SwipeLayout_commonui_bblSwipeRightColor = R.styleable.commonui_SwipeLayout_commonui_bblSwipeRightColor;
        public static final int commonui_SwipeLayout_commonui_bblSwipeRightIcon = R.styleable.commonui_SwipeLayout_commonui_bblSwipeRightIcon;
    }

    /**
     * Integer resource ids; the numbers themselves come from Resources.getInteger, so changing a
     * value means editing the resource, not this class.
     */
    public static final class IntegerResources {
        public static final int commonui_app_default_activate_animation_time = R.integer.commonui_app_default_activate_animation_time;
        public static final int commonui_app_default_cancel_animation_time = R.integer.commonui_app_default_cancel_animation_time;
        public static final int commonui_app_default_reset_animation_time = R.integer.commonui_app_default_reset_animation_time;
        public static final int commonui_app_default_color_animation_time = R.integer.commonui_app_default_color_animation_time;
        public static final int commonui_app_default_grow_animation_time = R.integer.commonui_app_default_grow_animation_time;
        public static final int commonui_app_default_grow_animation_delay_time = R.integer.commonui_app_default_grow_animation_delay_time;
        public static final int commonui_app_default_post_grow_animation_delay_time = R.integer.commonui_app_default_post_grow_animation_delay_time;
    }
}
