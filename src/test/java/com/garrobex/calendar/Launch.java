package com.garrobex.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.settings.usertimezone.UserTimezoneService;
import com.garrobex.stubs.Hosts;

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
import java.util.HashSet;
import java.util.Set;

/**
 * The start: `mvn -B test -Dtest=Launch`. Registers the host stand-ins, starts the launcher activity with the
 * launcher intent, then builds each activity that is started next until none is, printing each one's name and
 * saving a PNG of its screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Hosts.register();
        Hosts.bindable(DataLoaderService.class);
        Hosts.bindable(UserTimezoneService.class);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Set<String> seen = new HashSet<>();
        int step = 0;
        while (intent != null && intent.getComponent() != null && step < 10) {
            String name = intent.getComponent().getClassName();
            System.out.println("Launch: " + name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Hosts.runServices();
            save(activity, ++step + "-" + type.getSimpleName());
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(context.getPackageManager()));
            }
            if (!seen.add(name + (intent == null ? "" : intent.toUri(0))) && intent != null) {
                break;
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
