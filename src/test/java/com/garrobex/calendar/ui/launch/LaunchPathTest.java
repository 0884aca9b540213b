/*
 * Drives the launch activities under Robolectric and checks where each one sends the user. The
 * splash screen picks the introduction, home, the permission screen or the blocking screen,
 * depending on stored preferences, granted permissions and whether the infrastructure package is
 * installed. The introduction records its completion in shared preferences and starts the splash
 * screen again, and the permission screen starts the splash screen once the permissions are
 * granted. Each test first sets preferences and permissions, opens an activity through start, and
 * then reads the intents it launched through started and find. setUp installs the infrastructure
 * package before every test, and only the test that deletes it sees that package missing.
 */
package com.garrobex.calendar.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.runtimepermissions.BbciSkullAndCrossbonesActivity;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionRequestActivity;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The launch path: Splash routes a first launch to the introduction and a later one home, the
 * introduction records itself and asks for the permissions, and the checks in front of the app
 * (its permissions, the infrastructure app) hold.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPathTest {

    /**
     * These are the app's five permissions. Tests grant them to pass the permission check; the
     * learn-more screen shows the same count of five rationale rows.
     */
    private static final String[] APP_PERMISSIONS = {
        Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
    };

    /** The home screen is another part's; the intent naming it is enough here. */
    private static final String HOME = "com.garrobex.calendar.HomeActivityDeprecated";

    private Application app;

    @Before
    public void setUp() {
        // Each test gets the Robolectric application, whose shadow records the permissions it
        // grants and the activities it starts.
        app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
    }

    /**
     * setup runs the activity through create, start and resume; idling the main looper afterwards
     * runs the work those callbacks posted, so any intents it starts are recorded before the test
     * reads them.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The package manager gives the intent that launches this package, so the splash screen starts
     * as if from the launcher.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Every activity started so far, from the given activity and from the application. */
    private List<Intent> started(Activity activity) {
        List<Intent> all = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so calling started again returns
        // only newer intents; tests call it once with the result unused to clear the queue before
        // an action.
        for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        // Intents started through the application context go to the application's shadow, not the
        // activity's, so both queues are drained.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        // The system's permission prompt is not one of the app's screens.
        for (java.util.Iterator<Intent> it = all.iterator(); it.hasNext(); ) {
            // Removing the permission prompt lets tests read the first remaining intent as the
            // app's next screen.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(it.next().getAction())) {
                it.remove();
            }
        }
        return all;
    }

    private static Intent find(List<Intent> intents, Class<?> type) {
        return find(intents, type.getName());
    }

    /**
     * Returns the first intent whose component has this class name, or null; implicit intents with
     * no component are skipped.
     */
    private static Intent find(List<Intent> intents, String type) {
        for (Intent i : intents) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Marks the introduction as seen and stores the same build number that the introduction itself
     * records, so the splash screen treats this as a later launch of the current build.
     */
    private void laterLaunch() {
        Preferences.getSharedPreferences(app).edit()
                .putBoolean("is_launch_first_time", false)
                .putString("build_number", "1.6.1.15188")
                .commit();
    }

    @Test
    public void aFirstLaunchShowsTheIntroduction() {
        // No preferences are stored, so the splash screen treats this as the first launch; the
        // first intent it starts must be the introduction.
        SplashActivity splash = start(SplashActivity.class, launcher());
        List<Intent> next = started(splash);
        assertEquals(IntroductoryActivity.class.getName(), next.get(0).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void finishingTheIntroductionRecordsItAndReturnsToSplash() {
        IntroductoryActivity intro = start(IntroductoryActivity.class, new Intent(app, IntroductoryActivity.class));
        View skip = intro.findViewById(R.id.introductory_slide_skip_button);
        // The skip button is shown on the opening slide of a first-launch introduction.
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();

        SharedPreferences prefs = Preferences.getSharedPreferences(app);
        assertFalse(prefs.getBoolean("is_launch_first_time", true));
        // Skipping stores the build number that laterLaunch also uses, so the splash screen will
        // see no newer build.
        assertEquals("1.6.1.15188", prefs.getString("build_number", ""));
        assertNotNull(find(started(intro), SplashActivity.class));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aLaterLaunchOpensHome() {
        laterLaunch();
        // Permissions are granted before the splash screen starts, so its permission check passes
        // and it goes on toward home.
        Shadows.shadowOf(app).grantPermissions(APP_PERMISSIONS);
        // The expected home intent is built beforehand; filterEquals compares action, data, type,
        // component and categories, but not extras.
        Intent home = CalendarUtils2.getHomeIntent(app);
        Hosts.bindable(DataLoaderService.class);

        SplashActivity splash = start(SplashActivity.class, launcher());
        Hosts.runServices();
        Intent opened = find(started(splash), HOME);
        assertNotNull(opened);
        assertTrue(opened.filterEquals(home));
        assertNull(find(started(splash), IntroductoryActivity.class));
    }

    @Test
    public void theSplashClosesOnceItsPreloadOpensHome() {
        laterLaunch();
        Shadows.shadowOf(app).grantPermissions(APP_PERMISSIONS);
        Hosts.bindable(DataLoaderService.class);
        // The first launch of the process preloads; a later one goes home at once.
        org.robolectric.util.ReflectionHelpers.setStaticField(SplashActivity.class, "preloadStarted", false);

        SplashActivity splash = start(SplashActivity.class, launcher());
        Hosts.runServices();
        assertNotNull(find(started(splash), HOME));
        // Back from home must not land on the splash, which would open home again.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDeniedPermissionKeepsTheAppBehindItsCheck() {
        laterLaunch();
        SplashActivity splash = start(SplashActivity.class, launcher());
        assertTrue(splash.isFinishing());
        Intent ask = find(started(splash), PermissionRequestActivity.class);
        assertNotNull(ask);

        PermissionRequestActivity screen = start(PermissionRequestActivity.class, ask);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        // Every requested permission is answered as denied.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // After a denial the permission screen starts nothing, so the app goes no further.
        assertTrue(started(screen).isEmpty());

        // The next launch stops at the same check.
        splash = start(SplashActivity.class, launcher());
        List<Intent> next = started(splash);
        assertNotNull(find(next, PermissionRequestActivity.class));
        assertNull(find(next, HOME));

        // Granting them starts the app again.
        screen = start(PermissionRequestActivity.class, find(next, PermissionRequestActivity.class));
        asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        Shadows.shadowOf(app).grantPermissions(APP_PERMISSIONS);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every request counts as
        // granted.
        int[] granted = new int[asked.requestedPermissions.length];
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertNotNull(find(started(screen), SplashActivity.class));
    }

    @Test
    public void aMissingInfrastructureAppStopsTheLaunch() {
        // With the infrastructure package removed, the splash screen sends the user to the
        // blocking screen and not to the introduction.
        Shadows.shadowOf(app.getPackageManager()).deletePackage(InfrastructureAppStandIn.PACKAGE);
        SplashActivity splash = start(SplashActivity.class, launcher());
        assertTrue(splash.isFinishing());
        List<Intent> next = started(splash);
        assertNotNull(find(next, BbciSkullAndCrossbonesActivity.class));
        assertNull(find(next, IntroductoryActivity.class));
    }

    @Test
    public void theIntroductionAsksForThePermissionsOnItsOwnSlide() {
        IntroductoryActivity intro = start(IntroductoryActivity.class, new Intent(app, IntroductoryActivity.class));
        ViewCarousel carousel = intro.findViewById(R.id.introductory_carousel);
        // A first-launch introduction has seven slides, while the what's-new one in
        // aNewBuildShowsOnlyWhatIsNew has three.
        assertEquals(7, carousel.getPageCount());
        // Clears the intents started while the introduction opened, so the finds below see only
        // those caused by the clicks.
        started(intro);

        carousel.setPage(1);
        ShadowLooper.idleMainLooper();
        // Several slides can hold views with the same id, so visible returns the copy that is
        // actually shown.
        View learnMore = visible(intro, R.id.introductory_slide_learn_more);
        learnMore.performClick();
        Intent rationales = find(started(intro), LearnMoreActivity.class);
        LearnMoreActivity learn = start(LearnMoreActivity.class, rationales);
        LinearLayout rows = learn.findViewById(R.id.apiconcierge_learn_more_activity_rationale_layout);
        // The learn-more screen lists five rationale rows, one for each of the five permissions in
        // APP_PERMISSIONS.
        assertEquals(5, rows.getChildCount());

        visible(intro, R.id.introductory_slide_action_button).performClick();
        Intent ask = find(started(intro), PermissionRequestActivity.class);
        PermissionRequestActivity screen = start(PermissionRequestActivity.class, ask);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        Shadows.shadowOf(app).grantPermissions(APP_PERMISSIONS);
        // The zero-filled array reports every permission as granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        ShadowLooper.idleMainLooper();

        // Once the permissions are granted, the carousel moves on from the permission slide at
        // index 1 to index 2, and the action button is no longer shown.
        assertEquals(2, carousel.getCurrentPage());
        assertNull(visible(intro, R.id.introductory_slide_action_button));
    }

    @Test
    public void refusingThePermissionsClosesTheIntroductionUnrecorded() {
        IntroductoryActivity intro = start(IntroductoryActivity.class, new Intent(app, IntroductoryActivity.class));
        ViewCarousel carousel = intro.findViewById(R.id.introductory_carousel);
        carousel.setPage(1);
        ShadowLooper.idleMainLooper();
        started(intro);
        visible(intro, R.id.introductory_slide_action_button).performClick();
        PermissionRequestActivity screen = start(PermissionRequestActivity.class,
                find(started(intro), PermissionRequestActivity.class));
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);

        assertTrue(intro.isFinishing());
        // The first-time flag stays true, with true also being the default read here, so the next
        // launch shows the introduction again.
        assertTrue(Preferences.getSharedPreferences(app).getBoolean("is_launch_first_time", true));
    }

    @Test
    public void aNewBuildShowsOnlyWhatIsNew() {
        // An earlier build number with the introduction already seen leads the splash screen to
        // the what's-new introduction.
        Preferences.getSharedPreferences(app).edit()
                .putBoolean("is_launch_first_time", false)
                .putString("build_number", "1.6.0.1")
                .commit();
        Shadows.shadowOf(app).grantPermissions(APP_PERMISSIONS);
        SplashActivity splash = start(SplashActivity.class, launcher());
        Intent intro = find(started(splash), IntroductoryActivity.class);
        assertNotNull(intro);

        IntroductoryActivity whatsNew = start(IntroductoryActivity.class, intro);
        ViewCarousel carousel = whatsNew.findViewById(R.id.introductory_carousel);
        assertEquals(3, carousel.getPageCount());
        // Opening the what's-new introduction stores the current build number.
        assertEquals("1.6.1.15188", Preferences.getSharedPreferences(app).getString("build_number", ""));
        assertNull(visible(whatsNew, R.id.introductory_slide_skip_button));
    }

    @Test
    public void pullingPastTheLastSlideFinishesTheIntroduction() {
        IntroductoryActivity intro = start(IntroductoryActivity.class, new Intent(app, IntroductoryActivity.class));
        android.support.v4.view.ViewPager pager = intro.findViewById(R.id.slides_pager);
        // Jumps straight to the last slide without animation, so the drag below starts from the
        // end.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        assertFalse(intro.isFinishing());

        // Two fake-drag steps of 40 pixels to the left pull past the last slide; this finishes the
        // introduction and records it as seen.
        pager.beginFakeDrag();
        pager.fakeDragBy(-40);
        pager.fakeDragBy(-40);
        pager.endFakeDrag();
        assertTrue(intro.isFinishing());
        assertFalse(Preferences.getSharedPreferences(app).getBoolean("is_launch_first_time", true));
    }

    @Test
    public void pullingOnPastTheLastSlideOpensTheSplashOnce() {
        IntroductoryActivity intro = start(IntroductoryActivity.class, new Intent(app, IntroductoryActivity.class));
        android.support.v4.view.ViewPager pager = intro.findViewById(R.id.slides_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        started(intro);

        pager.beginFakeDrag();
        // Five steps of 40 pixels, 200 in all, pull past the end several times, but the splash
        // screen must still open only once.
        for (int i = 0; i < 5; i++) {
            pager.fakeDragBy(-40);
        }
        pager.endFakeDrag();
        int splashes = 0;
        for (Intent i : started(intro)) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SplashActivity.class.getName())) {
                splashes++;
            }
        }
        assertEquals(1, splashes);
    }

    /** The first shown view with the id in the activity, or null. */
    private static View visible(Activity activity, int id) {
        // Collects every view with the id and returns the first one shown, or null if all are
        // hidden or none exist.
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Walks the view tree depth-first, adding a parent before its children.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }
}
