/*
 * Hosts the month configuration screen and keeps the label and value tables that list options draw
 * on. Static blocks fill each pair of tables so that labels and values line up by index before any
 * option reads them. onCreate reads the MONTH_TYPE and INITIAL_DATA extras and finishes at once if
 * either is missing. Otherwise it inflates the layout and installs the toolbar as the action bar.
 * MonthConfigureFragment stores the configuration it builds in pendingConfig, and
 * takePendingConfig hands it out once and clears it. The constructor and setTheme make the window
 * use the theme manager's current light or dark flavour.
 */
package com.garrobex.calendar.ui.month.sandbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garrobex.calendar.R;
import com.garrobex.calendar.LogUtils;
import com.garrobex.theme.ThemeFlavour;
import com.garrobex.theme.ThemeManager;

import java.util.Calendar;

public class MonthConfigureActivity extends AppCompatActivity {
    /**
     * Each labels array is the display text for the values array with the same name stem. The two
     * arrays must keep the same length and index order, since options return them together as
     * entries and entry values.
     */
    public static final CharSequence[] dayNames = new CharSequence[7];
    public static final CharSequence[] positionLabels = new CharSequence[2];
    public static final CharSequence[] alignmentLabels = new CharSequence[2];
    public static final CharSequence[] weekCountLabels = new CharSequence[7];
    public static final CharSequence[] weekdayFormatLabels = new CharSequence[4];
    public static final CharSequence[] fontStyleLabels = new CharSequence[4];
    public static final CharSequence[] gridAnchorLabels = new CharSequence[9];

    /**
     * Values are CharSequences holding decimal numbers, not ints.
     */
    public static final CharSequence[] dayNameValues = new CharSequence[7];
    public static final CharSequence[] positionValues = new CharSequence[2];
    public static final CharSequence[] alignmentValues = new CharSequence[2];
    public static final CharSequence[] weekCountValues = new CharSequence[7];
    public static final CharSequence[] weekdayFormatValues = new CharSequence[4];
    public static final CharSequence[] fontStyleValues = new CharSequence[4];
    public static final CharSequence[] gridAnchorValues = new CharSequence[9];

    static {
        dayNames[0] = "Sunday";
        dayNames[1] = "Monday";
        dayNames[2] = "Tuesday";
        dayNames[3] = "Wednesday";
        dayNames[4] = "Thursday";
        dayNames[5] = "Friday";
        dayNames[6] = "Saturday";

        // Day values are the java.util.Calendar constants, from SUNDAY as 1 through SATURDAY as 7,
        // so "Monday" stores "2" rather than an index counted from 0 as in the other tables.
        dayNameValues[0] = String.valueOf(Calendar.SUNDAY);
        dayNameValues[1] = String.valueOf(Calendar.MONDAY);
        dayNameValues[2] = String.valueOf(Calendar.TUESDAY);
        dayNameValues[3] = String.valueOf(Calendar.WEDNESDAY);
        dayNameValues[4] = String.valueOf(Calendar.THURSDAY);
        dayNameValues[5] = String.valueOf(Calendar.FRIDAY);
        dayNameValues[6] = String.valueOf(Calendar.SATURDAY);
    }

    static {
        positionLabels[0] = "Top";
        positionLabels[1] = "Bottom";

        positionValues[0] = String.valueOf(0);
        positionValues[1] = String.valueOf(1);
    }

    static {
        alignmentLabels[0] = "Start";
        alignmentLabels[1] = "End";

        alignmentValues[0] = String.valueOf(0);
        alignmentValues[1] = String.valueOf(1);
    }

    static {
        // "Wrap" is the only label whose value differs from its text; it stores "0".
        weekCountLabels[0] = "Wrap";
        weekCountLabels[1] = "1";
        weekCountLabels[2] = "2";
        weekCountLabels[3] = "3";
        weekCountLabels[4] = "4";
        weekCountLabels[5] = "5";
        weekCountLabels[6] = "6";

        weekCountValues[0] = "0";
        weekCountValues[1] = "1";
        weekCountValues[2] = "2";
        weekCountValues[3] = "3";
        weekCountValues[4] = "4";
        weekCountValues[5] = "5";
        weekCountValues[6] = "6";
    }

    static {
        weekdayFormatLabels[0] = "Off";
        weekdayFormatLabels[1] = "Narrow";
        weekdayFormatLabels[2] = "Short";
        weekdayFormatLabels[3] = "Abbreviated";

        weekdayFormatValues[0] = String.valueOf(0);
        weekdayFormatValues[1] = String.valueOf(1);
        weekdayFormatValues[2] = String.valueOf(2);
        weekdayFormatValues[3] = String.valueOf(3);
    }

    static {
        fontStyleLabels[0] = "Normal";
        fontStyleLabels[1] = "Bold";
        fontStyleLabels[2] = "Italic";
        fontStyleLabels[3] = "Bold + Italic";

        fontStyleValues[0] = String.valueOf(0);
        fontStyleValues[1] = String.valueOf(1);
        fontStyleValues[2] = String.valueOf(2);
        fontStyleValues[3] = String.valueOf(3);
    }

    static {
        // Anchor values are simply the indexes 0 to 8 in label order, so reordering the labels
        // changes what each stored number means.
        gridAnchorLabels[0] = "Centre";
        gridAnchorLabels[1] = "Top Centre";
        gridAnchorLabels[2] = "Top Start";
        gridAnchorLabels[3] = "Top End";
        gridAnchorLabels[4] = "Centre Start";
        gridAnchorLabels[5] = "Centre End";
        gridAnchorLabels[6] = "Bottom Centre";
        gridAnchorLabels[7] = "Bottom Start";
        gridAnchorLabels[8] = "Bottom End";

        gridAnchorValues[0] = String.valueOf(0);
        gridAnchorValues[1] = String.valueOf(1);
        gridAnchorValues[2] = String.valueOf(2);
        gridAnchorValues[3] = String.valueOf(3);
        gridAnchorValues[4] = String.valueOf(4);
        gridAnchorValues[5] = String.valueOf(5);
        gridAnchorValues[6] = String.valueOf(6);
        gridAnchorValues[7] = String.valueOf(7);
        gridAnchorValues[8] = String.valueOf(8);
    }

    /**
     * Returns the configuration MonthConfigureFragment stored and resets the field, so a second
     * call returns null until the fragment stores a new one.
     */
    public static MonthConfiguration takePendingConfig() {
        MonthConfiguration config = pendingConfig;
        pendingConfig = null;
        return config;
    }

    // Set by MonthConfigureFragment, handed out once through takePendingConfig()
    static MonthConfiguration pendingConfig;

    /**
     * Registers NoActionBar variants of the light and dark flavours before onCreate runs. onCreate
     * installs a Toolbar as the action bar, and AppCompat rejects that when the window theme
     * already provides one.
     */
    public MonthConfigureActivity() {
        final ThemeManager themeManager = ThemeManager.getInstance(this);
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getLightFlavour(),
                R.style.Calendar_Light_NoActionBar).build());
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getDarkFlavour(),
                R.style.Calendar_Dark_NoActionBar).build());
        themeManager.requestRecreate(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String monthType = intent.getStringExtra("MONTH_TYPE");
        final Bundle initialData = intent.getBundleExtra("INITIAL_DATA");

        // TextUtils.isEmpty covers both a null and an empty month type. On this path no layout is
        // set and the activity only finishes.
        if (TextUtils.isEmpty(monthType) || initialData == null) {
            LogUtils.error("MonthConfigureActivity", "missing month type or initial data from intent");
            finish();
        } else {
            // Guava's checkArgument throws IllegalArgumentException when its argument is false. On
            // a fresh start with no saved state, any configuration left from an earlier screen
            // must already have been taken.
            com.google.common.base.Preconditions.checkArgument(savedInstanceState != null || pendingConfig == null);

            setContentView(R.layout.month_configure_activity);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.month_configure_activity_toolbar);
            // findViewById returns null if the layout lacks this id, and getSupportActionBar may
            // then return null too, hence the second check.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The title shows the raw MONTH_TYPE extra, for example "Configure: GridFragment".
                actionBar.setTitle("Configure: " + monthType);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the back button rather than navigating to a parent
            // activity.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The passed resid is ignored, and the style of the theme manager's current flavour is applied
     * in its place.
     */
    @Override
    public void setTheme(final int resid) {
        final ThemeManager themeManager = ThemeManager.getInstance(this);
        super.setTheme(themeManager.getFlavourResId(this, themeManager.getCurrentFlavour()));
    }
}
