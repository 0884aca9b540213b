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
    }

    public static final class IdResources {
        private IdResources() {
        }

        public static final int search = R.id.search;
        public static final int commonui_search_menu_button = R.id.commonui_search_menu_button;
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
    }
}
