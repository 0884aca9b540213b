package com.garrobex.common.ui;

/**
 * The resource ids of the common UI module, each equal to the R field of the same name.
 */
public final class UiResources {

    private UiResources() {
    }

    public static final class StringResources {
        private StringResources() {
        }

        public static final int commonui_request_permission_internet = R.string.commonui_request_permission_internet;
        public static final int commonui_action_search = R.string.commonui_action_search;
    }

    public static final class LayoutResources {
        private LayoutResources() {
        }

        public static final int commonui_fragment_search = R.layout.commonui_fragment_search;
        public static final int commonui_tree_list_item_wrapper = R.layout.commonui_tree_list_item_wrapper;
    }

    public static final class IdResources {
        private IdResources() {
        }

        public static final int search = R.id.search;
        public static final int commonui_search_menu_button = R.id.commonui_search_menu_button;
        public static final int treeview_list_item_indicator = R.id.treeview_list_item_indicator;
    }

    public static final class Attr {
        private Attr() {
        }

        public static final int commonui_backgroundColourSecondary = R.attr.commonui_backgroundColourSecondary;
        public static final int commonui_textColourPrimary = R.attr.commonui_textColourPrimary;
    }

    public static final class ColorResources {
        private ColorResources() {
        }

        public static final int commonui_light_backgroundColourSecondary = R.color.commonui_light_backgroundColourSecondary;
        public static final int commonui_light_textColourPrimary = R.color.commonui_light_textColourPrimary;
        public static final int commonui_selected_state = R.color.commonui_selected_state;
    }

    public static final class layout {
        public static final int commonui_participanttags_legacy_tag_details_fragment = R.layout.commonui_participanttags_legacy_tag_details_fragment;
    }

    public static final class id {
        public static final int legacy_tag_details_fragment_card_container = R.id.legacy_tag_details_fragment_card_container;
        public static final int legacy_tag_details_fragment_card_touch_sink = R.id.legacy_tag_details_fragment_card_touch_sink;
        public static final int legacy_tag_details_fragment_card_title = R.id.legacy_tag_details_fragment_card_title;
        public static final int legacy_tag_details_fragment_card_email = R.id.legacy_tag_details_fragment_card_email;
        public static final int legacy_tag_details_fragment_card_photo = R.id.legacy_tag_details_fragment_card_photo;
        public static final int legacy_tag_details_fragment_primary_action_button = R.id.legacy_tag_details_fragment_primary_action_button;
        public static final int legacy_tag_details_fragment_secondary_action_button = R.id.legacy_tag_details_fragment_secondary_action_button;
    }

    public static final class dimen {
        public static final int commonui_participanttags_legacy_tag_details_fragment_card_photo_dimension = R.dimen.commonui_participanttags_legacy_tag_details_fragment_card_photo_dimension;
        public static final int commonui_participanttags_tag_details_fragment_action_icon_size = R.dimen.commonui_participanttags_tag_details_fragment_action_icon_size;
    }

    public static final class string {
        public static final int commonui_participanttags_legacy_tag_details_fragment_view_action_label = R.string.commonui_participanttags_legacy_tag_details_fragment_view_action_label;
        public static final int commonui_participanttags_legacy_tag_details_fragment_add_action_label = R.string.commonui_participanttags_legacy_tag_details_fragment_add_action_label;
        public static final int commonui_participanttags_legacy_tag_details_fragment_email_action_label = R.string.commonui_participanttags_legacy_tag_details_fragment_email_action_label;
        public static final int commonui_participanttags_tag_details_fragment_no_contacts_app_warning = R.string.commonui_participanttags_tag_details_fragment_no_contacts_app_warning;
        public static final int commonui_participanttags_tag_details_fragment_no_email_app_warning = R.string.commonui_participanttags_tag_details_fragment_no_email_app_warning;
    }

    public static final class drawable {
        public static final int commonui_ic_person_black_24dp = R.drawable.commonui_ic_person_black_24dp;
        public static final int commonui_ic_person_add_black_24dp = R.drawable.commonui_ic_person_add_black_24dp;
        public static final int commonui_ic_email_black_24dp = R.drawable.commonui_ic_email_black_24dp;
    }

    public static final class DimenResources {
        public static final int commonui_tree_indicator_margin = R.dimen.commonui_tree_indicator_margin;
    }

    public static final class DrawableResources {
        public static final int commonui_collapsed = R.drawable.commonui_collapsed;
        public static final int commonui_expanded = R.drawable.commonui_expanded;
    }

    public static final class StyleResources {
        public static final int TreeViewListStyle = R.style.TreeViewListStyle;
    }

    public static final class StyleableResources {
        public static final int[] TreeViewList = R.styleable.TreeViewList;
        public static final int TreeViewList_collapsible = R.styleable.TreeViewList_collapsible;
        public static final int TreeViewList_indent_width = R.styleable.TreeViewList_indent_width;
        public static final int TreeViewList_item_selected_background = R.styleable.TreeViewList_item_selected_background;
        public static final int TreeViewList_src_collapsed = R.styleable.TreeViewList_src_collapsed;
        public static final int TreeViewList_src_expanded = R.styleable.TreeViewList_src_expanded;
    }
}
