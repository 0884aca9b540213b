/*
 * Hosts the busy indicator picker and holds the static tables that map an indicator choice number
 * to its title and description strings. On creation it records the size mode of the shared
 * day-of-month palette, if there is one. It puts that mode back when the user leaves through the
 * back key or the home button. The fragment and choice views call its static methods to list the
 * choices, label them and find the selected one.
 */
package com.garrobex.calendar.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;
import com.garrobex.calendar.ui.palette.ViewPalette;
import com.garrobex.calendar.ui.palette.ViewPaletteConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for choosing the busy indicator.
 */
public class BusyIndicatorActivity extends AppCompatActivity {

    public static boolean busyIndicatorChanged = false;

    /**
     * Taken from the static DayOfMonthView.palette in onCreate; null when no palette exists at
     * that moment.
     */
    private ViewPaletteConnection paletteConnection;

    /**
     * The size mode at creation time, put back in onBackPressed; stays null if there was no
     * palette.
     */
    private ViewPalette.SizeMode paletteEntry;

    /**
     * Returns the list of available busy indicator choices.
     */
    public static List<Integer> getDefaultChoices() {
        // Holds only choice 2, so the picker shows a single row even though the title and
        // description tables cover 1 to 7.
        final List<Integer> choices = new ArrayList<>();

        choices.add(2);

        return choices;
    }

    /**
     * Returns the title resource ID of a given chosen symbol.
     */
    public static int getChoiceTitle(int choice) {
        // Each case maps to one string resource. For example, 3 gives the busy-at-a-glance title,
        // while 0, 8 or a negative number fall to the default dots title.
        final int choiceTitle;

        switch (choice) {
            case 1:
                choiceTitle = R.string.preferences_indicator_choice_bars;
                break;

            case 2:
                choiceTitle = R.string.preferences_indicator_choice_circle_day;
                break;

            case 3:
                choiceTitle = R.string.preferences_indicator_choice_busy_at_a_glance;
                break;

            case 4:
                choiceTitle = R.string.preferences_indicator_choice_workday_wheel;
                break;

            case 5:
                choiceTitle = R.string.preferences_indicator_choice_glass_half_full;
                break;

            case 6:
                choiceTitle = R.string.preferences_indicator_choice_stop_and_go;
                break;

            case 7:
                choiceTitle = R.string.preferences_indicator_choice_circular_thermometer;
                break;

            // Anything outside 1 to 7 falls through to here.
            default:
                choiceTitle = R.string.preferences_indicator_choice_dots;
                break;
        }

        return choiceTitle;
    }

    /**
     * Returns the description resource ID of a given chosen symbol.
     */
    public static int getChoiceDescription(int choice) {
        // Uses the same numbering as getChoiceTitle, so a choice's title and description always
        // come from the same case, including the dots fallback.
        int choiceDescription;

        switch (choice) {
            case 1:
                choiceDescription = R.string.preferences_indicator_description_bars;
                break;

            case 2:
                choiceDescription = R.string.preferences_indicator_description_circle_day;
                break;

            case 3:
                choiceDescription = R.string.preferences_indicator_description_busy_at_a_glance;
                break;

            case 4:
                choiceDescription = R.string.preferences_indicator_description_workday_wheel;
                break;

            case 5:
                choiceDescription = R.string.preferences_indicator_description_glass_half_full;
                break;

            case 6:
                choiceDescription = R.string.preferences_indicator_description_stop_and_go;
                break;

            case 7:
                choiceDescription =
                        R.string.preferences_indicator_description_circular_thermometer;
                break;

            default:
                choiceDescription = R.string.preferences_indicator_description_dots;
                break;
        }

        return choiceDescription;
    }

    /**
     * Returns the indicator choice in use, which is always the circle day.
     */
    public static int getStoredChoice(SharedPreferences preferences) {
        // The preferences argument is not read. The result is 2 for every call, so the entry for
        // choice 2 is the one shown as selected.
        return 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the static palette once. If one is created later while this activity is open,
        // nothing is recorded or put back.
        paletteConnection = DayOfMonthView.palette;

        if (paletteConnection != null) {
            paletteEntry = paletteConnection.getPalette().getSizeMode();
        }

        setContentView(R.layout.busy_indicator_activity);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.busy_indicator_fragment_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        // The home button goes through onBackPressed instead of finishing directly, so both ways
        // out put the palette size mode back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    @Override
    public void onBackPressed() {
        // The mode is put back before super.onBackPressed() finishes the activity, and only when
        // both the palette and the saved mode were found in onCreate.
        if (paletteConnection != null && paletteEntry != null) {
            paletteConnection.getPalette().setSizeMode(paletteEntry);
        }

        super.onBackPressed();
    }
}
