/*
 * Decides where a launch goes and, on the normal path, shows the launcher icon while the current
 * month's instances load. onCreate checks permissions, sends managed profiles through their own
 * path, and sends first launches and build changes to IntroductoryActivity. Only the preload path
 * binds dataLoader and sets the background icon. onResume then watches the current month and opens
 * the home screen on its first load, and also watches the next and previous months with empty
 * callbacks. The static preloadStarted flag makes later instances in the same process skip
 * preloading and go straight home.
 */
package com.garrobex.calendar.ui.launch;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Gravity;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.provider.CalendarMenuProvider;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeFlavour;
import com.garrobex.theme.ThemeManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows the launch background while the instances of the current and surrounding months are preloaded,
 * then opens the home screen.
 */
public class SplashActivity extends AppCompatActivity {

  /**
   * Static, so it is shared by every instance in the process; once set, it is never cleared here.
   */
  private static boolean preloadStarted = false;

  /**
   * Null unless onCreate took the preload path; onResume registers watches only when it is set.
   */
  private DataLoaderConnection dataLoader;
  private LayerDrawable backgroundDrawable;

  /**
   * @return the start and end of the current month.
   */
  private static Pair<GregorianCalendar, GregorianCalendar> currentMonthRange(final TimeZone tz) {
    Preconditions.checkNotNull(tz);

    GregorianCalendar minCal = new GregorianCalendar(tz);
    // Example: in a 30-day month the pair runs from day 1 at 00:00:00.000 to day 30 at
    // 23:59:59.999 in tz.
    minCal.set(Calendar.DAY_OF_MONTH, 1);
    minCal.set(Calendar.HOUR_OF_DAY, 0);
    minCal.set(Calendar.MINUTE, 0);
    minCal.set(Calendar.SECOND, 0);
    minCal.set(Calendar.MILLISECOND, 0);

    GregorianCalendar maxCal = new GregorianCalendar(tz);
    // The day comes from the actual length of the current month, and the time fields then reach
    // 23:59:59.999.
    maxCal.set(Calendar.DAY_OF_MONTH, maxCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    maxCal.set(Calendar.HOUR_OF_DAY, maxCal.getActualMaximum(Calendar.HOUR_OF_DAY));
    maxCal.set(Calendar.MINUTE, maxCal.getActualMaximum(Calendar.MINUTE));
    maxCal.set(Calendar.SECOND, maxCal.getActualMaximum(Calendar.SECOND));
    maxCal.set(Calendar.MILLISECOND, maxCal.getActualMaximum(Calendar.MILLISECOND));

    return Pair.create(minCal, maxCal);
  }

  /**
   * @return the ranges of the month after and the month before the current month.
   */
  private static List<Pair<GregorianCalendar, GregorianCalendar>> surroundingMonthRanges(final TimeZone tz) {
    Preconditions.checkNotNull(tz);

    GregorianCalendar nextMinCal = new GregorianCalendar(tz);
    // The month is shifted before any field is set, so getActualMaximum below reads the length of
    // the target month, for example 28 or 29 for February.
    nextMinCal.add(Calendar.MONTH, 1);
    nextMinCal.set(Calendar.DAY_OF_MONTH, 1);
    nextMinCal.set(Calendar.HOUR_OF_DAY, 0);
    nextMinCal.set(Calendar.MINUTE, 0);
    nextMinCal.set(Calendar.SECOND, 0);
    nextMinCal.set(Calendar.MILLISECOND, 0);

    GregorianCalendar nextMaxCal = new GregorianCalendar(tz);
    nextMaxCal.add(Calendar.MONTH, 1);
    nextMaxCal.set(Calendar.DAY_OF_MONTH, nextMaxCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    nextMaxCal.set(Calendar.HOUR_OF_DAY, nextMaxCal.getActualMaximum(Calendar.HOUR_OF_DAY));
    nextMaxCal.set(Calendar.MINUTE, nextMaxCal.getActualMaximum(Calendar.MINUTE));
    nextMaxCal.set(Calendar.SECOND, nextMaxCal.getActualMaximum(Calendar.SECOND));
    nextMaxCal.set(Calendar.MILLISECOND, nextMaxCal.getActualMaximum(Calendar.MILLISECOND));

    GregorianCalendar prevMinCal = new GregorianCalendar(tz);
    prevMinCal.add(Calendar.MONTH, -1);
    prevMinCal.set(Calendar.DAY_OF_MONTH, 1);
    prevMinCal.set(Calendar.HOUR_OF_DAY, 0);
    prevMinCal.set(Calendar.MINUTE, 0);
    prevMinCal.set(Calendar.SECOND, 0);
    prevMinCal.set(Calendar.MILLISECOND, 0);

    GregorianCalendar prevMaxCal = new GregorianCalendar(tz);
    prevMaxCal.add(Calendar.MONTH, -1);
    prevMaxCal.set(Calendar.DAY_OF_MONTH, prevMaxCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    prevMaxCal.set(Calendar.HOUR_OF_DAY, prevMaxCal.getActualMaximum(Calendar.HOUR_OF_DAY));
    prevMaxCal.set(Calendar.MINUTE, prevMaxCal.getActualMaximum(Calendar.MINUTE));
    prevMaxCal.set(Calendar.SECOND, prevMaxCal.getActualMaximum(Calendar.SECOND));
    prevMaxCal.set(Calendar.MILLISECOND, prevMaxCal.getActualMaximum(Calendar.MILLISECOND));

    // Next month comes first, then the previous month; onResume registers the watches in this
    // order.
    return Arrays.asList(
        Pair.create(nextMinCal, nextMaxCal),
        Pair.create(prevMinCal, prevMaxCal)
    );
  }

  /**
   * Registers the light, dark and summer splash styles in the constructor, before onCreate, so the
   * setTheme override can resolve the current flavour's style.
   */
  public SplashActivity() {
    ThemeManager manager = ThemeManager.getInstance(this);
    manager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(manager.getLightFlavour(), R.style.SplashActivity_Light).build());
    manager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(manager.getDarkFlavour(), R.style.SplashActivity_Dark).build());
    manager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(Preferences.getSummerFlavour(this), R.style.SplashActivity_Summer).build());
    manager.requestRecreate(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    final boolean legacy = Build.VERSION.SDK_INT < 23;

    // devices before Marshmallow use the legacy splash theme
    if (legacy) {
      setTheme(R.style.SplashActivityLegacy);
    }

    super.onCreate(savedInstanceState);

    // On recreation nothing below runs, so dataLoader stays null and onResume starts no preload.
    if (savedInstanceState != null) {
      return;
    }

    // A first launch checks only the Bbci permissions, and later launches check the activity's
    // full set; either failure closes the splash with no further routing.
    boolean firstLaunch = CalendarUtils2.getBooleanPreference(this, "is_launch_first_time", true);

    if (firstLaunch) {
      if (!PermissionUtils.checkBbciPermissions(this)) {
        finish();
        return;
      }
    } else {
      if (!PermissionUtils.checkPermissionsForActivity(this)) {
        finish();
        return;
      }
    }

    // Managed profile: register with the menu service, pass the intent on only when permissions
    // pass, and always close.
    if (AfwUtils.isInManagedProfile(this)) {
      CalendarMenuProvider.registerWithMenuService(this);
      if (!PermissionUtils.checkPermissionsForActivity(this)) {
        LogUtils.info("SplashActivity", "prompting for work permissions");
      } else {
        AfwUtils.canHandleIntent(this, getIntent());
      }
      finish();
    } else {

      // Any stored build string that differs from the current one, including an empty one, counts
      // as an update.
      boolean isBuildUpdate = !Preferences.getSharedPreferences(this).getString("build_number", "").equals("1.6.1.15188");

      if (firstLaunch || isBuildUpdate) {
        Intent intent = new Intent(this, IntroductoryActivity.class);
        startActivity(intent);
        finish();
      } else if (preloadStarted) {
        startActivity(CalendarUtils2.getHomeIntent(this));
        finish();
      } else {
        preloadStarted = true;

        Resources res = getResources();
        dataLoader = DataLoaderConnection.bind(this, "SplashActivity");
        // The cast requires the window background to be a LayerDrawable with a
        // splash_activity_background_icon layer.
        backgroundDrawable = (LayerDrawable) getWindow().getDecorView().getBackground();

        GregorianCalendar currentDay = new GregorianCalendar(UserTimezone.getCurrentOrCreate(this).getTimeZone());

        Drawable d31;
        if (legacy) {
          // Older devices get a centred BitmapDrawable decoded from the resource; newer ones load
          // the drawable directly.
          Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher_calendar_31);
          BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bitmap);
          bitmapDrawable.setGravity(Gravity.CENTER);
          d31 = bitmapDrawable;
        } else {
          d31 = getDrawable(R.drawable.ic_launcher_calendar_31);
        }
        backgroundDrawable.setDrawableByLayerId(R.id.splash_activity_background_icon, d31);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // This check runs on every resume, so the watches are registered again each time while
    // dataLoader is set.
    if (dataLoader != null) {
      TimeZone tz = UserTimezone.getCurrentOrCreate(this).getTimeZone();

      Pair<GregorianCalendar, GregorianCalendar> currentMonth = currentMonthRange(tz);
      GregorianCalendar minCal = currentMonth.first;
      GregorianCalendar maxCal = currentMonth.second;

      LogUtils.debug("SplashActivity", "preload from %s to %s", new DateKey(minCal), new DateKey(maxCal));

      // Only this callback leads to the home screen, so navigation waits for the current month
      // alone.
      dataLoader.watchRange("SplashActivity", minCal, maxCal, new DataLoaderConnection.InstancesCallback() {
        @Override
        public void onInstancesLoaded(String fromTokenName, AbstractInstanceCache cache) {
          LogUtils.debug("SplashActivity", "onInstancesChanged");
          dataLoader.stopWatching();
          startActivity(CalendarUtils2.getHomeIntent(SplashActivity.this));
          finish();
        }
      });

      // The surrounding months are watched with empty callbacks, so their loading never delays
      // navigation.
      for (Pair<GregorianCalendar, GregorianCalendar> dates : surroundingMonthRanges(tz)) {
        minCal = dates.first;
        maxCal = dates.second;

        final DataLoaderConnection.InstancesCallback callback = new DataLoaderConnection.InstancesCallback() {
          @Override
          public void onInstancesLoaded(String fromTokenName, AbstractInstanceCache cache) {
          }
        };
        dataLoader.watchRange("SplashActivity", minCal, maxCal, callback);

        LogUtils.debug("SplashActivity", "postload from %s to %s", new DateKey(minCal), new DateKey(maxCal));
      }
    }
  }

  @Override
  public void setTheme(final int resid) {
    ThemeManager manager = ThemeManager.getInstance(this);
    super.setTheme(manager.getFlavourResId(this, manager.getCurrentFlavour()));
  }
}
