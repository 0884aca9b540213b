/*
 * Lets the user choose a default calendar in a dialog and reads that choice back as a
 * CalendarEntity. showCalendarChooser queries the current profile's writable calendars, builds
 * matching lists of names and keys, and stores the picked key. getDefaultCalendar splits the
 * stored key into a profile id and a calendar id, queries that single row in that profile and
 * builds the entity from it. The stored string is the only state the two paths share.
 */
package settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.content.CalendarEntity;
import com.garrobex.calendar.ui.settings.DefaultCalendarPreference;
import com.garrobex.pim.contentloader.ContentKey;
import com.garrobex.pim.contentloader.ContentValuesKey;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The meeting defaults: the default reminder and the default calendar of new events, the latter
 * stored as {@link Preferences#calendarKey(long, long)} under "preferences_default_calendar_string".
 */
public class MeetingDefaultsFragment extends PreferenceFragmentCompat {

    /**
     * Written by the chooser and read by getDefaultCalendar, so both must use this exact key.
     */
    private static final String KEY_DEFAULT_CALENDAR = "preferences_default_calendar_string";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        setPreferencesFromResource(R.xml.meeting_defaults_settings, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The default-calendar entry opens the custom dialog, and returning true stops any further
        // click handling.
        if (preference instanceof DefaultCalendarPreference) {
            showCalendarChooser();
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Lists the calendars the user can write to; the one picked becomes the default calendar.
     */
    private void showCalendarChooser() {
        final Context context = getContext();
        // The profile serial number is used both for the query and inside every stored key.
        final long profileId = ProfileManager.getCurrentProfile(context).serialNumber;
        final List<CharSequence> names = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        // CalendarContract access levels are ordered numbers, so ">=" contributor keeps
        // contributor, editor, owner and root calendars and drops read-only and free/busy ones.
        final Cursor cursor = ProfileManager.queryForProfile(context, profileId, Calendars.CONTENT_URI, null,
                Calendars.CALENDAR_ACCESS_LEVEL + ">=?", new String[] { String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) },
                null);
        // A null cursor leaves both lists empty, and the dialog then opens with no items.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Names and keys are added in the same pass, so a dialog index i maps to
                    // keys.get(i).
                    names.add(CalendarUtils2.getCalendarDisplayName(
                            cursor.getString(cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_TYPE)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(Calendars.IS_PRIMARY)) != 0,
                            cursor.getString(cursor.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_NAME)),
                            context.getString(R.string.events)));
                    keys.add(Preferences.calendarKey(cursor.getLong(cursor.getColumnIndexOrThrow(Calendars._ID)), profileId));
                }
            } finally {
                // Closing in finally also covers getColumnIndexOrThrow failing on a missing
                // column.
                cursor.close();
            }
        }
        final String current = getPreferenceManager().getSharedPreferences().getString(KEY_DEFAULT_CALENDAR, "");
        // If the stored key is not in the list, indexOf gives -1 and no item is checked. For
        // example, with keys [a, b] and a stored b, item 1 is checked.
        new AlertDialog.Builder(context)
                .setTitle(R.string.settings_default_calendar_title)
                .setSingleChoiceItems(names.toArray(new CharSequence[names.size()]), keys.indexOf(current),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // apply writes to memory at once and to disk later, so a read
                                // right after sees the new key.
                                getPreferenceManager().getSharedPreferences().edit()
                                        .putString(KEY_DEFAULT_CALENDAR, keys.get(which)).apply();
                                // A single tap both stores the choice and closes the dialog.
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * The calendar stored as the default one, or null when none is stored or it no longer exists.
     */
    public static CalendarEntity getDefaultCalendar(Context context) {
        final String key = Preferences.getSharedPreferences(context).getString(KEY_DEFAULT_CALENDAR, "");
        // A key such as "3:17" splits into profile 3 and calendar 17. "3", "3:" and "3:17:9" give
        // one, one and three parts, and return null.
        final String[] parts = key.split(":");
        if (TextUtils.isEmpty(key) || parts.length != 2) {
            return null;
        }
        final long profileId;
        final long calendarId;
        try {
            // Non-numeric parts such as "a:17" throw here, and null is returned.
            profileId = Long.parseLong(parts[0]);
            calendarId = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        // The query runs in the stored profile, not the current one, so a calendar from another
        // profile can still be found.
        final Cursor cursor = ProfileManager.queryForProfile(context, profileId, Calendars.CONTENT_URI, null,
                Calendars._ID + "=?", new String[] { String.valueOf(calendarId) }, null);
        // A null cursor, for example when the profile cannot be reached, is treated as no default.
        if (cursor == null) {
            return null;
        }
        try {
            // No row means the calendar was deleted after it was chosen.
            if (!cursor.moveToFirst()) {
                return null;
            }
            final ContentValues values = new ContentValues();
            // Every column of the row is copied, so the cursor can be closed once build returns.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            // The row itself has no profile column, so the profile is added to the values under an
            // extra key.
            values.put("com.garrobex.extras.profile.id", profileId);
            // The key names the Calendars URI, its _ID column and the profile, which together
            // identify this row.
            final ContentValuesKey baseKey = new ContentValuesKey(new ContentKey(Calendars.CONTENT_URI, Calendars._ID),
                    values, profileId);
            return new CalendarEntity.CalendarEntityLoader(context, baseKey, values).build();
        } finally {
            cursor.close();
        }
    }
}
