package com.garrobex.theme;

import android.text.TextUtils;

import com.google.common.base.Preconditions;

/**
 * Immutable class to define a theme and color flavour.
 */
public class ThemeFlavour {
    /**
     * The only way to create a ThemeFlavour. Required values come through the constructor and the
     * optional no-action-bar id is set afterwards.
     */
    public static class ThemeFlavourBuilder {
        private final String key;
        private final int themeResId;
        /**
         * 0 means there is no "no action bar" variant, so ThemeManager then always uses
         * themeResId.
         */
        private int noActionBarResId = 0;

        /**
         * @param key          This should be a string which will identify the flavour, lookups will be done by
         *                     referencing this key.
         * @param themeResId   This should be the integer identifer of the theme returned by {@link android.R.style}.
         */
        public ThemeFlavourBuilder(String key, int themeResId) {
            // The key must be non-empty and the id positive, or Preconditions throws
            // IllegalArgumentException.
            Preconditions.checkArgument(!TextUtils.isEmpty(key));
            Preconditions.checkArgument(themeResId > 0);

            this.key = key;
            this.themeResId = themeResId;
        }

        public ThemeFlavour build() {
            // Copies the current values into a new object, so later builder calls do not change
            // flavours already built.
            ThemeFlavour flavour = new ThemeFlavour();
            flavour.key = this.key;
            flavour.themeResId = this.themeResId;
            flavour.noActionBarResId = this.noActionBarResId;
            return flavour;
        }

        /**
         * @param noActionBarResId This should be the integer identifier of the theme returned by {@link android.R.style}.
         */
        public ThemeFlavourBuilder setNoActionBarResId(int noActionBarResId) {
            Preconditions.checkArgument(noActionBarResId > 0);
            this.noActionBarResId = noActionBarResId;
            return this;
        }
    }

    private String key = "";
    private int themeResId;
    private int noActionBarResId;

    /**
     * Private so instances come only from the builder, which leaves the fields fixed after build.
     */
    private ThemeFlavour() {}

    /**
     * @return The key that will be used to identify this flavour.
     * @see ThemeFlavourBuilder#ThemeFlavourBuilder(String, int)
     */
    public String getKey() {
        return key;
    }

    /**
     * @return The resource id of the "no action bar" version of the theme.
     */
    public int getNoActionBarResId() {
        return noActionBarResId;
    }

    /**
     * @return The resource id of the theme that this flavour is based on.
     */
    public int getThemeResId() {
        return themeResId;
    }
}
