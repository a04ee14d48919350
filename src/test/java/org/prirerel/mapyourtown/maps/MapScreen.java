/*
 * Opens BaseActivity with its map fragment under Robolectric and simulates what a user does on it.
 * The one open screen lives in the static controller: start or open sets it, leave and comeBack
 * drive its lifecycle, and destroy must run after each test to stop its map threads and set
 * controller back to null. The gesture helpers idle the main looper after each step, so posted
 * work lands before the test checks. await also waits for work running on real threads.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;

import app.geosearch.MapDataTest;

import java.util.concurrent.Callable;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import resources.ResourceHelper;

/** Test helper: the map screen (BaseActivity's map fragment) on the bundled maps, and a user's gestures on it. */
final class MapScreen {
    /**
     * Shared by all the helpers: only one screen exists at a time, and leave, comeBack and destroy
     * act on it.
     */
    private static ActivityController<BaseActivity> controller;

    private MapScreen() {
    }

    /**
     * Destroys the screen of the test, so that its map threads and graph do not outlive it. A zoom animation
     * ends first: Robolectric draws no frame, so a drawing thread stopped in mid-animation would wait for one forever.
     */
    static void destroy() throws Exception {
        if (controller != null) {
            // The fragment is looked up before the screen is destroyed, while the activity still
            // holds it.
            ImprovedMapFragment f = fragment();
            // await polls for about 15 s and fails the test if an animation is still running by
            // then.
            await(() -> f.mapViewPositions.stream().noneMatch(IMapViewPosition::animationInProgress));
            controller.pause().stop().destroy();
        }
        // Cleared even when nothing was open, so calling destroy again does nothing.
        controller = null;
    }

    /** Copies the maps and opens BaseActivity; the settings singleton of an earlier test is dropped first. */
    static ImprovedMapFragment start() throws Exception {
        // Dropping the singleton keeps the settings of an earlier test from carrying over into
        // this one.
        MapDataTest.freshSettings();
        MapDataTest.copyMaps(RuntimeEnvironment.getApplication());
        return open();
    }

    /** Starts with location allowed and on, and feeds the screen a GPS fix of 10 m. */
    static ImprovedMapFragment startWithFix(double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, the location mode and the GPS provider are all set before the screen
        // opens, so it finds location allowed and on from its start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ImprovedMapFragment f = start();
        // The first fix has an accuracy of 10 m and a speed of 0.
        feedFix(lat, lon, 10, 0);
        return f;
    }

    /** Hands the location manager a GPS fix with the given accuracy (m) and speed (m/s). */
    static void feedFix(double lat, double lon, float accuracy, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // Delivers the fix to the shadowed location manager's listeners; idle then runs whatever
        // they posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** The user leaves the app: the screen pauses and stops. */
    static void leave() {
        // Needs an open screen; after destroy, controller is null.
        controller.pause().stop();
        idle();
    }

    /** The user comes back to the stopped screen. */
    static void comeBack() {
        // restart comes before resume, as when an app returns from the stopped state.
        controller.restart().resume();
        idle();
    }

    static ImprovedMapFragment open() throws Exception {
        // Unlike start, this neither copies the maps nor drops the settings, so it reopens a
        // screen on the current state.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        return fragment();
    }

    /** The map fragment of the open screen. */
    private static ImprovedMapFragment fragment() throws Exception {
        // The fragment is found in the activity's fragment manager by the id named "mapFragment".
        return (ImprovedMapFragment) controller.get().getSupportFragmentManager().findFragmentById(ResourceHelper.getId("mapFragment"));
    }

    static View view(ImprovedMapFragment f, String id) throws Exception {
        return f.getView().findViewById(ResourceHelper.getId(id));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Long-presses the map at the point and picks an entry of its menu (0: route from / to here, 1: add to bookmarks). */
    static void longPress(ImprovedMapFragment f, double lat, double lon, int entry) {
        // The long press must be reported as handled. Its menu is the latest alert dialog, and its
        // row is clicked by position with no view.
        assertTrue(f.mapLayer.onLongPress(new LatLong(lat, lon), null, null));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        idle();
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 300 passes, each idling and then sleeping 50 ms, about 15 s in all; the final
        // assertTrue fails the test if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
