/*
 * Robolectric tests of the first start. The splash copies the bundled maps into the app's files
 * folder and shows its "go to map" button when done; waitForGoMap lets that happen by sleeping in
 * real time and advancing the main looper in turn. The first test also tracks the java.util.Timer
 * thread that drives the copy progress: it must exist after the tap and end once the splash is
 * destroyed. The second test stores an older maps version, so the splash must replace the
 * installed maps while keeping the cache folder.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.geosearch.MapDataTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.mapyourtown.GettingStartedActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The start: the splash copies the bundled maps, "go to map" opens BaseActivity on the map tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashCopiesTheMapsAndOpensTheMapScreen() throws Exception {
        MapDataTest.freshSettings();
        // Snapshot taken before the splash exists, so the splash's own timer can be picked out
        // later by set difference.
        Set<Thread> timers = timerThreads();
        ActivityController<GettingStartedActivity> controller = Robolectric.buildActivity(GettingStartedActivity.class).setup();
        GettingStartedActivity splash = controller.get();
        View goMap = waitForGoMap(splash);
        assertEquals("Version 1.0", ((android.widget.TextView) splash.findViewById(app.getResources().getIdentifier("about_ver", "id", app.getPackageName()))).getText().toString());
        File files = app.getFilesDir();
        assertTrue(new File(files, "kiev.map").exists());
        assertTrue(new File(files, "kiev.smdb").exists());
        assertTrue(new File(files, "graph/properties").exists());

        goMap.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        Set<Thread> progressTimer = timerThreads();
        // Leaves only the timer threads that appeared after the snapshot; exactly one is expected.
        progressTimer.removeAll(timers);
        assertEquals(1, progressTimer.size());
        // Pause, stop and destroy in lifecycle order; the timer must end as a result of this.
        controller.pause().stop().destroy();
        // join waits at most 2 s, so a timer that never stops fails the next assertion rather than
        // hanging the test.
        progressTimer.iterator().next().join(2000);
        assertFalse(progressTimer.iterator().next().isAlive());
        // Builds the map screen from the intent the splash started, as the system would.
        BaseActivity map = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImprovedMapFragment mapFragment = (ImprovedMapFragment) map.getSupportFragmentManager()
                .findFragmentById(app.getResources().getIdentifier("mapFragment", "id", app.getPackageName()));
        // Tab 0 is the map tab.
        assertEquals(0, map.tabHost.getCurrentTab());
        assertNotNull(mapFragment.mapFile);
        assertEquals("kiev", mapFragment.currentMap.kind);
    }

    @Test
    public void aNewMapVersionReplacesTheInstalledMapsButKeepsTheCache() throws Exception {
        // copyMaps returns the folder it filled, the same one the splash copies into.
        File files = MapDataTest.copyMaps(app);
        File stale = new File(files, "old.map");
        stale.createNewFile();
        new File(files, "cache").mkdir();
        // A stored version of "0" makes the maps count as outdated; after the start the stored
        // value must equal the version_maps string.
        app.getSharedPreferences("MYTOWNOFFLINEMAP", 0).edit().putString("versionMaps", "0").commit();
        MapDataTest.freshSettings();
        GettingStartedActivity splash = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        waitForGoMap(splash);
        // Files that the bundle does not hold are removed, yet the cache folder survives the
        // replacement.
        assertFalse(stale.exists());
        assertTrue(new File(files, "cache").isDirectory());
        assertTrue(new File(files, "kiev.map").exists());
        assertEquals(app.getString(app.getResources().getIdentifier("version_maps", "string", app.getPackageName())),
                app.getSharedPreferences("MYTOWNOFFLINEMAP", 0).getString("versionMaps", ""));
    }

    /** The java.util.Timer threads alive now (the splash's copy progress runs on one). */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        // java.util.Timer names its threads "Timer-" followed by a number unless a name is given,
        // so a named timer is not counted here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        return timers;
    }

    /** Lets the copy run until the splash shows "go to map" (15 s at most). */
    private View waitForGoMap(GettingStartedActivity splash) throws InterruptedException {
        // The button is returned even if it never became visible within the time allowed; the
        // callers' later assertions then fail.
        View goMap = splash.findViewById(app.getResources().getIdentifier("btnGoMap", "id", app.getPackageName()));
        // Runs at most 150 rounds of 100 ms, about 15 s. The real sleep lets the background copy
        // progress, and idleFor advances the looper clock, so delayed posts such as progress
        // updates run.
        for (int i = 0; i < 150 && goMap.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return goMap;
    }
}
