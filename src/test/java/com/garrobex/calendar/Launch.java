package com.garrobex.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.View;

import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.settings.usertimezone.UserTimezoneService;
import com.garrobex.calendar.ui.ViewSwitcherShadow;
import com.garrobex.calendar.ui.launch.IntroductoryActivity;
import com.garrobex.calendar.ui.palette.ViewPaletteService;
import com.garrobex.stubs.ConciergeStoreStandIn;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=Launch`. Registers the host stand-ins (the calendar store with two
 * events today, contacts, the infrastructure app and its services), starts the launcher activity with
 * the launcher intent, then builds each activity that is started next until none is, printing each
 * one's name and saving a PNG of its screen under target/screens/. On the introduction it does what a
 * user does: grants the permissions the system asks for and skips the slides.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's ViewAnimator shadow leaves ViewSwitcher.getNextView behind the displayed child;
// ViewSwitcherShadow makes it follow, as on a device (the schedule panes page with it).
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewSwitcherShadow.class)
public class Launch {

    /**
     * Granted only when the introduction is reached, so earlier screens still see them as missing.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
    };

    @Test
    public void launch() throws Exception {
        // A device has one clock: Time.setToNow reads Robolectric's, which starts in 1970, while
        // java.util.Calendar reads the wall clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final Application app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        final ProviderInfo concierge = new ProviderInfo();
        concierge.authority = ConciergeStoreStandIn.AUTHORITY;
        Robolectric.buildContentProvider(ConciergeStoreStandIn.class).create(concierge);
        Hosts.bindable(DataLoaderService.class);
        Hosts.bindable(UserTimezoneService.class);
        Hosts.bindable(ViewPaletteService.class);
        storeEvents(app.getContentResolver());

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most eight activities, so a chain that keeps starting activities still ends.
        for (int step = 1; intent != null && step <= 8; step++) {
            final String name = intent.getComponent().getClassName();
            System.out.println("Launch: " + name);
            // setup takes the activity through create, start and resume, so by now it may already
            // have started the next one.
            final Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            Hosts.runServices();
            // File names carry the step number, so the PNGs sort in launch order.
            save(activity, step + "-" + activity.getClass().getSimpleName());
            if (activity instanceof IntroductoryActivity) {
                // The user answers the system's permission prompt and skips the slides.
                Shadows.shadowOf(app).grantPermissions(PERMISSIONS);
                // Drains every intent the introduction has started so far, permission prompts
                // included, so the one read after the skip click is the skip's own.
                while (next(activity) != null) {
                    continue;
                }
                activity.findViewById(R.id.introductory_slide_skip_button).performClick();
                Hosts.runServices();
            }
            // A null intent ends the loop.
            intent = next(activity);
        }
    }

    /** The next of this app's activities that was started, or null. */
    private static Intent next(Activity activity) {
        // An activity's own start calls are recorded on its shadow, while starts made through the
        // application context land on the application's shadow; hence both checks.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent != null && intent.getComponent() == null) {
            // The permission prompt is consumed and skipped: the recursion reads the next recorded
            // intent instead.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                return next(activity);
            }
            // Implicit intents are resolved to a component here so the loop can load the class by
            // name.
            intent.setComponent(intent.resolveActivity(activity.getPackageManager()));
        }
        return intent;
    }

    private static void storeEvents(ContentResolver resolver) {
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1E6BB8);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        final long calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        // java.util.Calendar reads the wall clock, which launch copied into SystemClock, so these
        // times agree with the app's now.
        final java.util.Calendar start = java.util.Calendar.getInstance();
        start.set(java.util.Calendar.MINUTE, 0);
        start.set(java.util.Calendar.SECOND, 0);
        start.set(java.util.Calendar.MILLISECOND, 0);
        // One event a day: Robolectric's Parcel reads back only the first of a day's marshalled instances.
        start.add(java.util.Calendar.HOUR_OF_DAY, 1 - 24);
        for (final String title : new String[]{"Team meeting", "Lunch with Sam"}) {
            start.add(java.util.Calendar.HOUR_OF_DAY, 24);
            final ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
            // Each event lasts one hour.
            event.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 3600000L);
            // The default zone's id, the same zone start was computed in.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, start.getTimeZone().getID());
            event.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        }
    }

    public static void save(Activity activity, String name) throws Exception {
        final View root = activity.getWindow().getDecorView().getRootView();
        // A window that was never laid out has no size, and Bitmap.createBitmap refuses a zero
        // width or height, so nothing is saved.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = new File("target/screens");
        // target/screens is relative to the working directory, normally the project root under
        // Maven.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
