/*
 * A list preference whose choices are themes. The constructor takes an ordered list of theme codes
 * from X0(), keeps the codes that the ThemeRepository reports as available and can resolve to a
 * Theme, and fills the entry arrays from them in that order. N() passes the repository's current
 * theme to c1 when that theme is available. Every c1 call then passes W0()'s result to B0.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import themes.Theme;
import themes.ThemeRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import settings.SettingsStrings;

public final class ThemeListPreference extends ListPreference {

    private final ThemeRepository themeRepository;
    private final List<CharSequence> themeNames;

    public ThemeListPreference(final Context context) {
        this(context, null);
    }

    public ThemeListPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public ThemeListPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ThemeListPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.themeRepository = ThemeRepository.getInstance(context);
        this.themeNames = Arrays.asList(X0());

        C0(SettingsStrings.themeTitle);
        S0(SettingsStrings.themeDialogTitle);
        populateEntries();
    }

    private void populateEntries() {
        final Context context = l();
        final Set<String> validThemeNames = this.themeRepository.getAvailableThemeNames();
        // With no available set, the entries are left as they were.
        if (validThemeNames == null) {
            return;
        }

        final List<CharSequence> entries = new ArrayList<>();
        final List<CharSequence> entryValues = new ArrayList<>();

        for (final CharSequence themeCode : this.themeNames) {
            // remove() returns true only on the first match, so a code listed twice in themeNames
            // is kept once. Codes missing from the available set are skipped, and available themes
            // missing from themeNames are never listed.
            if (validThemeNames.remove(themeCode.toString())) {
                Theme theme = this.themeRepository.getTheme(themeCode.toString());
                if (theme != null) {
                    entryValues.add(themeCode.toString());
                    entries.add(theme.getDisplayName(context));
                }
            }
        }

        // entries and entryValues are filled together, so label i names value i; with no match,
        // nothing is set.
        if (entryValues.size() > 0) {
            n0(entryValues.get(0));
            a1(entries.toArray(new String[0]));
            b1(entryValues.toArray(new String[0]));
        }
    }

    @Override
    public void N() {
        final Set<String> validThemeNames = this.themeRepository.getAvailableThemeNames();
        if (validThemeNames != null && validThemeNames.contains(this.themeRepository.getCurrentThemeName())) {
            c1(this.themeRepository.getCurrentThemeName());
        }

        super.N();
    }

    @Override
    public void c1(final String value) {
        super.c1(value);
        B0(W0());
    }
}
