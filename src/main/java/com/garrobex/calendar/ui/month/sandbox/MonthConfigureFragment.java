/*
 * Turns the month configuration that matches the launching intent into a preference screen and
 * routes edits back to it. onCreate picks GridConfig, QuickPickerConfig or the base
 * MonthConfiguration from MONTH_TYPE. It adds a category per option group and a non-persistent
 * preference per option, then stores the configuration in MonthConfigureActivity.pendingConfig.
 * Each change is looked up there by preference key and passed to that option.
 */
package com.garrobex.calendar.ui.month.sandbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.garrobex.calendar.R;
import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

public class MonthConfigureFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug("MonthConfigureFragment", "onCreate");

        // The XML supplies the root screen, and the generated categories are appended after
        // whatever it declares.
        addPreferencesFromResource(R.xml.month_configure_fragment);

        final Activity activity = getActivity();
        final Intent intent = activity.getIntent();
        final String monthType = intent.getStringExtra("MONTH_TYPE");
        final Bundle initialData = intent.getBundleExtra("INITIAL_DATA");

        final MonthConfiguration config;
        // Matching ignores case, so "gridfragment" also selects GridConfig; any other type gets
        // the base configuration.
        if (monthType.equalsIgnoreCase("GridFragment")) {
            config = new GridConfig(initialData);
        } else if (monthType.equalsIgnoreCase("MonthSandboxFragment")) {
            config = new QuickPickerConfig(initialData);
        } else {
            config = new MonthConfiguration(initialData);
        }

        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        for (final MonthConfiguration.OptionGroup group : config.getOptionGroups()) {
            final PreferenceCategory category = new PreferenceCategory(activity);
            category.setTitle(group.title);
            preferenceScreen.addPreference(category);

            for (final MonthConfiguration.ConfigOption option : group.options) {
                final Preference preference = option.createPreference(activity);
                // The key links the preference back to its option in onPreferenceChange. With
                // persistence off, nothing is written to SharedPreferences.
                preference.setKey(option.getKey());
                preference.setPersistent(false);
                preference.setOnPreferenceChangeListener(this);
                category.addPreference(preference);
            }
        }

        MonthConfigureActivity.pendingConfig = config;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
        Preconditions.checkNotNull(preference);
        Preconditions.checkNotNull(o);
        LogUtils.debug("MonthConfigureFragment", "onPreferenceChange");
        // pendingConfig must still hold the configuration stored in onCreate when a change
        // arrives.
        MonthConfigureActivity.pendingConfig.getOption(preference.getKey()).onValueChanged(preference, o);
        // Returning false tells Android not to store the new value on the preference itself.
        return false;
    }
}
