/*
 * Groups the calendar app's generated resource ids used by the tags widget into nested holder
 * classes, one per resource kind. Each field is assigned once from the R field of the same name.
 * Nothing else is computed or held here.
 */
package com.garrobex.widget.tags;

import com.garrobex.calendar.R;

/**
 * The resources of the tags widget, each field equal to the R field of the same name.
 */
public final class TagResources {

    /**
     * Color ids, not colors; the caller resolves them through Resources. tags_basetag_error_color
     * also appears in the lowercase color class and holds the same R id there.
     */
    public static final class ColorResources {
        public static final int tags_background_dark = R.color.tags_background_dark;
        public static final int tags_basetag_error_color = R.color.tags_basetag_error_color;
        public static final int tags_basetag_text_color = R.color.tags_basetag_text_color;
        public static final int tags_email_active_address_highlight = R.color.tags_email_active_address_highlight;
        public static final int tags_email_error_background = R.color.tags_email_error_background;
        public static final int tags_email_swipe = R.color.tags_email_swipe;
        public static final int tags_email_warning_background = R.color.tags_email_warning_background;
        public static final int tags_email_warning_text = R.color.tags_email_warning_text;
        public static final int tags_list_item_font_primary = R.color.tags_list_item_font_primary;
        public static final int tags_list_item_font_primary_dark = R.color.tags_list_item_font_primary_dark;
        public static final int tags_list_item_font_secondary = R.color.tags_list_item_font_secondary;
        public static final int tags_list_item_font_secondary_dark = R.color.tags_list_item_font_secondary_dark;
        public static final int tags_secondary_text_dark = R.color.tags_secondary_text_dark;
    }

    /**
     * Dimension ids; the pixel size depends on device density and is read by the caller, not
     * stored here.
     */
    public static final class DimenResources {
        public static final int tags_completions_margins = R.dimen.tags_completions_margins;
        public static final int tags_related_tags_strip_start_padding = R.dimen.tags_related_tags_strip_start_padding;
    }

    public static final class DrawableResources {
        /**
         * This is the R.drawable id, distinct from the R.color field of the same name in
         * ColorResources; passing one where the other is expected resolves a different resource or
         * fails.
         */
        public static final int tags_email_error_background = R.drawable.tags_email_error_background;
        public static final int tags_email_normal_background = R.drawable.tags_email_normal_background;
        public static final int tags_email_normal_dark_background = R.drawable.tags_email_normal_dark_background;
        public static final int tags_email_warning_background = R.drawable.tags_email_warning_background;
        public static final int tags_ic_add_grey_18dp = R.drawable.tags_ic_add_grey_18dp;
        public static final int tags_ic_clear_grey600_24dp = R.drawable.tags_ic_clear_grey600_24dp;
        public static final int tags_ic_delete_white_24dp = R.drawable.tags_ic_delete_white_24dp;
        public static final int tags_list_item_overlay = R.drawable.tags_list_item_overlay;
        public static final int tags_related_tag_background = R.drawable.tags_related_tag_background;
        public static final int tags_related_tag_dark_background = R.drawable.tags_related_tag_dark_background;
        public static final int tags_related_tags_strip_background = R.drawable.tags_related_tags_strip_background;
        public static final int tags_related_tags_strip_dark_background = R.drawable.tags_related_tags_strip_dark_background;
        public static final int tags_tag_background = R.drawable.tags_tag_background;
        public static final int tags_tag_dark_background = R.drawable.tags_tag_dark_background;
    }

    /**
     * View ids for findViewById on the widget's inflated layouts; the names are kept exactly as in
     * R.
     */
    public static final class IdResources {
        public static final int aliIcon = R.id.aliIcon;
        public static final int aliTitle = R.id.aliTitle;
        public static final int btvClearTagsButton = R.id.btvClearTagsButton;
        public static final int btvRelatedTagsStrip = R.id.btvRelatedTagsStrip;
        public static final int btvTagTextView = R.id.btvTagTextView;
        public static final int ctvAddContactButton = R.id.ctvAddContactButton;
        public static final int emailContactExpandedArea = R.id.emailContactExpandedArea;
        public static final int liDeleteImage = R.id.liDeleteImage;
        public static final int liDescriptionTextView = R.id.liDescriptionTextView;
        public static final int liInformationTextView = R.id.liInformationTextView;
        public static final int liLeftImage = R.id.liLeftImage;
        public static final int liMessageTextView = R.id.liMessageTextView;
        public static final int liRightImage = R.id.liRightImage;
        public static final int liStatusTextView = R.id.liStatusTextView;
        public static final int liTitleTextView = R.id.liTitleTextView;
        public static final int liViewDetails = R.id.liViewDetails;
        public static final int remoteSearchExpandedArea = R.id.remoteSearchExpandedArea;
        public static final int stRootLayout = R.id.stRootLayout;
        public static final int tagTextViewContainer = R.id.tagTextViewContainer;
        public static final int titleTextView = R.id.titleTextView;
    }

    public static final class IntegerResources {
        /**
         * An integer resource id, read with getInteger; it is not the count itself.
         */
        public static final int tags_related_tags_strip_default_max_count = R.integer.tags_related_tags_strip_default_max_count;
    }

    /**
     * Layout ids to pass to a LayoutInflater.
     */
    public static final class LayoutResources {
        public static final int tags_action_list_item = R.layout.tags_action_list_item;
        public static final int tags_base_tag_view = R.layout.tags_base_tag_view;
        public static final int tags_contact_tag_view = R.layout.tags_contact_tag_view;
        public static final int tags_email_contact_details_area = R.layout.tags_email_contact_details_area;
        public static final int tags_external_warning_details_item = R.layout.tags_external_warning_details_item;
        public static final int tags_general_warning_details_item = R.layout.tags_general_warning_details_item;
        public static final int tags_internal_warning_details_item = R.layout.tags_internal_warning_details_item;
        public static final int tags_list_item = R.layout.tags_list_item;
        public static final int tags_remote_search_details_area = R.layout.tags_remote_search_details_area;
    }

    public static final class PluralResources {
        /**
         * A plurals id: the caller picks the wording by passing a quantity to getQuantityString.
         */
        public static final int tags_lookup_results_spoken = R.plurals.tags_lookup_results_spoken;
    }

    public static final class StateResources {
        /**
         * These are R.attr ids rather than color or view ids; attribute ids are the kind of value
         * that drawable state arrays hold.
         */
        public static final int state_email_external = R.attr.state_email_external;
        public static final int state_soft_focus = R.attr.state_soft_focus;
    }

    public static final class StringResources {
        /**
         * String ids, resolved to the current locale's text by getString where they are used.
         */
        public static final int tags_contact_banned = R.string.tags_contact_banned;
        public static final int tags_error_no_email_address = R.string.tags_error_no_email_address;
        public static final int tags_lookup = R.string.tags_lookup;
        public static final int tags_lookup_in_progress_spoken = R.string.tags_lookup_in_progress_spoken;
        public static final int tags_matches = R.string.tags_matches;
        public static final int tags_remote_search_header = R.string.tags_remote_search_header;
    }

    public static final class Styleable {
        /**
         * The same int[] object as R.styleable.BaseTags, not a copy, so it can go straight to
         * obtainStyledAttributes; writing into it would change R's array as well.
         */
        public static final int[] BaseTags = R.styleable.BaseTags;
        /**
         * Each BaseTags_ field is a position in that array, used as the index into the TypedArray
         * it yields, not an attribute id.
         */
        public static final int BaseTags_auto_generate_tag_flags = R.styleable.BaseTags_auto_generate_tag_flags;
        public static final int BaseTags_dark_theme = R.styleable.BaseTags_dark_theme;
        public static final int BaseTags_drag_group = R.styleable.BaseTags_drag_group;
        public static final int BaseTags_empty_content_description = R.styleable.BaseTags_empty_content_description;
        public static final int BaseTags_max_related_tag_count = R.styleable.BaseTags_max_related_tag_count;
        public static final int BaseTags_max_tags_when_collapsed = R.styleable.BaseTags_max_tags_when_collapsed;
        public static final int BaseTags_read_only = R.styleable.BaseTags_read_only;
        public static final int BaseTags_tag_limit = R.styleable.BaseTags_tag_limit;
        public static final int BaseTags_tags_title = R.styleable.BaseTags_tags_title;
        public static final int BaseTags_textView_keepBackground = R.styleable.BaseTags_textView_keepBackground;
        public static final int BaseTags_textView_paddingEnd = R.styleable.BaseTags_textView_paddingEnd;
        public static final int BaseTags_textView_paddingLeft = R.styleable.BaseTags_textView_paddingLeft;
        public static final int BaseTags_textView_paddingRight = R.styleable.BaseTags_textView_paddingRight;
        public static final int BaseTags_textView_paddingStart = R.styleable.BaseTags_textView_paddingStart;
        public static final int BaseTags_use_soft_focus = R.styleable.BaseTags_use_soft_focus;
    }

    /**
     * The lowercase holders follow R's own naming and add further ids of the same kinds; this one
     * repeats tags_basetag_error_color from ColorResources with the same value.
     */
    public static final class color {
        public static final int tags_basetag_error_color = R.color.tags_basetag_error_color;
        public static final int tags_contacttag_remote_icon_background = R.color.tags_contacttag_remote_icon_background;
    }

    /**
     * Dimension ids beyond those in DimenResources.
     */
    public static final class dimen {
        public static final int tags_contactlistitem_border_width = R.dimen.tags_contactlistitem_border_width;
        public static final int tags_email_contact_list_item_photo_size = R.dimen.tags_email_contact_list_item_photo_size;
    }

    /**
     * Drawable ids beyond those in DrawableResources.
     */
    public static final class drawable {
        public static final int tags_ic_contact_picture = R.drawable.tags_ic_contact_picture;
        public static final int tags_spinner_white_76 = R.drawable.tags_spinner_white_76;
    }

    /**
     * One more layout id beside those in LayoutResources.
     */
    public static final class layout {
        public static final int tags_empty_contact_details_list_item = R.layout.tags_empty_contact_details_list_item;
    }

    /**
     * String ids beside those in StringResources.
     */
    public static final class string {
        public static final int tags_external_address_warning = R.string.tags_external_address_warning;
        public static final int tags_no_activity_warning_title = R.string.tags_no_activity_warning_title;
        public static final int tags_no_contact_picker = R.string.tags_no_contact_picker;
        public static final int tags_no_error_string = R.string.tags_no_error_string;
        public static final int tags_no_view_details_activity = R.string.tags_no_view_details_activity;
        public static final int tags_restricted_address_warning = R.string.tags_restricted_address_warning;
    }
}
