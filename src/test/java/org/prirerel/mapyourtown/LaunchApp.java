/*
 * Walks the app from its launcher entry through each activity it starts, saving images along the
 * way. launch finds the launcher entries and hands each chosen intent to follow. follow starts the
 * intent, then takes the intent Robolectric recorded as started next, for at most five screens.
 * start drives one screen with real sleeps and main-looper idling so that background loading can
 * finish, and clicks the go-to-map button when it shows. save renders the window and numbers each
 * file through the shots counter, which keeps counting across the whole chain.
 */
package org.prirerel.mapyourtown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would, under Robolectric: the manifest's first MAIN/LAUNCHER entry, then
 * every activity that it starts in turn, tapping "go to map" when the splash shows it; with
 * -Dlaunch=Name the launcher entry of that name next.
 * What each screen shows is written to target/screens/NN-Name.png.
 * Run: mvn -B test -Dtest=LaunchApp [-Dlaunch=MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.TargetSdk30LocationManager.class)
public class LaunchApp {

    /**
     * Number of images written so far; it only grows, so each file gets a unique two-digit prefix.
     */
    private int shots;

    @Test
    public void launch() throws Exception {
        Context context = context();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The first entry returned is taken as the main launcher; with no entries, entries.get(0)
        // throws.
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(main, 0);
        // Empty by default, which makes the second loop follow nothing.
        String wanted = System.getProperty("launch", "");
        // The first entry is followed first. The loop below matches only a class name that ends in
        // a dot plus the wanted name, so MainActivity matches
        // org.prirerel.mapyourtown.MainActivity but not SomeMainActivity.
        follow(new Intent(main).setClassName(context, entries.get(0).activityInfo.name));
        // Another entry is opened afterwards, as a user who has installed the maps through the first.
        for (ResolveInfo entry : entries)
            if (!wanted.isEmpty() && entry != entries.get(0) && entry.activityInfo.name.endsWith("." + wanted))
                follow(new Intent(main).setClassName(context, entry.activityInfo.name));
    }

    /** Starts the activity and, in turn, each activity that it starts. */
    private void follow(Intent intent) throws Exception {
        // Stops when a screen starts nothing or after five screens, so a chain of activities that
        // loops back cannot run forever.
        for (int screen = 0; intent != null && screen < 5; screen++) {
            start(intent);
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed once.
            intent = shadowOf(context()).getNextStartedActivity();
        }
    }

    /** Runs one screen until it starts another or has settled, saving what it shows. */
    private void start(Intent intent) throws Exception {
        // The class is loaded by the name in the intent; a component that is not an Activity makes
        // asSubclass throw.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visibility, so its views
        // exist before the loop looks for the button.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // getIdentifier yields 0 when no such id exists, and the button check is then skipped on
        // every screen.
        int goMap = context().getResources().getIdentifier("btnGoMap", "id", context().getPackageName());
        // At most thirty passes of about one second each; a screen that finishes itself ends the
        // loop early.
        for (int second = 0; second < 30 && !activity.isFinishing(); second++) {
            run(1000);
            // Saves at seconds 1, 9, 19 and 29, so a screen that settles slowly is still recorded.
            if (second == 1 || second % 10 == 9) save(activity);
            View button = goMap == 0 ? null : activity.findViewById(goMap);
            // isShown also requires every parent to be visible and the view to be attached, so a
            // button hidden by its parent is not clicked.
            if (button != null && button.getVisibility() == View.VISIBLE && button.isShown()) {
                save(activity);
                button.performClick();
            }
            // peek leaves the intent in place for follow to take. Breaking here ends this screen
            // once it has started another.
            if (shadowOf(context()).peekNextStartedActivity() != null) break;
        }
        // Three more seconds let this screen finish the work set off by the click before its last
        // image is taken.
        run(3000);
        save(activity);
    }

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets background threads work and the main looper run what they post, for about ms. */
    private static void run(long ms) throws InterruptedException {
        // ms is rounded up to whole 100 ms steps: run(1000) makes ten real 100 ms sleeps, each
        // followed by 100 ms of main-looper time.
        for (long waited = 0; waited < ms; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out yet has width 0, and a bitmap of that size cannot be
        // created, so nothing is saved.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third image, taken of MainActivity, becomes 03-MainActivity.png.
        String file = String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + file);
    }
}
