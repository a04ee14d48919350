/*
 * Drives the map screen's tools the way a user would, through the statically imported MapScreen
 * helpers that start the fragment, click its views, idle the main looper and destroy the screen
 * after each test. Each test reads the outcome back from the fragment's own fields
 * (mapViewPositions, layerManagers, the measure fields), from Robolectric shadows of dialogs,
 * toasts, started activities, wake locks and the location manager, or from OfflineMapSettings and
 * shared preferences. The last three tests build a LocationOverlay directly on an OverlayHost and
 * check how it registers with, and lets go of, the platform location providers.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.prirerel.mapyourtown.maps.MapScreen.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.geosearch.OfflineMapSettings;
import app.geosearch.Poi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.graphhopper.GraphHopper;
import location.overlay.LocationOverlay;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import resources.ResourceHelper;

/** The map screen's tools, used as a person does on the bundled map. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {
    /**
     * Runs after every test so the screen built by start() or startWithFix() is torn down before
     * the next test builds its own.
     */
    @After
    public void destroyTheScreen() throws Exception {
        destroy();
    }
    /**
     * JUnit makes a new instance for each test, so this field and the fields built from it (host,
     * locationManager) start fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void zoomButtonsKeepTheZoomBetweenEightAndNineteen() throws Exception {
        ImprovedMapFragment f = start();
        View zoomIn = view(f, "zoomin"), zoomOut = view(f, "zoomout");
        // Clicks until the button disables itself, capped at 30 so a button that never disables
        // still ends the loop; the assertion then shows the top reached is 19.
        for (int i = 0; i < 30 && zoomIn.isEnabled(); i++) click(zoomIn);
        assertEquals(19, f.mapViewPositions.get(0).getZoomLevel());
        // The same on the way down: zoom-out stops at 8, and once the zoom has left the top the
        // zoom-in button must be enabled again.
        for (int i = 0; i < 30 && zoomOut.isEnabled(); i++) click(zoomOut);
        assertEquals(8, f.mapViewPositions.get(0).getZoomLevel());
        assertTrue(zoomIn.isEnabled());
    }

    @Test
    public void drawerEntriesOpenTheirDialogsSettingsAndPurchase() throws Exception {
        ImprovedMapFragment f = start();
        // zoomSlider opens the side drawer that holds list_slidermenu.
        click(view(f, "zoomSlider"));
        ListView list = (ListView) view(f, "list_slidermenu");
        DrawerLayout drawer = (DrawerLayout) f.getView();   // mainDrawer, the fragment's root
        // Each pass advances the main looper 20 ms and lets the drawer compute its next scroll
        // step, so 50 passes give the slide a full second before isDrawerOpen is checked.
        for (int i = 0; i < 50; i++) {   // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(list));
        // Five entries, exercised in order below: bookmarks, GPS info, settings, about and
        // purchase.
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Entry 0 with no stored favorites shows a plain message instead of a list.
        assertEquals("No bookmarks yet. Long-press the map to add one.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        list.performItemClick(null, 1, 1);
        // Entry 1 opens the GPS dialog; satsUsedText being shown proves its layout sits in a
        // visible dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("satsUsedText")).isShown());
        list.performItemClick(null, 2, 2);
        // Entry 2 starts QuickPrefsActivity instead of opening a dialog.
        assertEquals("org.prirerel.mapyourtown.QuickPrefsActivity", shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 3, 3);
        // Entry 3 opens the about dialog, which shows the version text.
        assertEquals("1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("appVersion_Text2"))).getText().toString());
        list.performItemClick(null, 4, 4);   // billing answers "unavailable": nothing is bought
        // Lets the billing answer run on the main looper before the adsDisabled flag is read.
        idle();
        assertFalse(OfflineMapSettings.getInstance(app).adsDisabled);
    }

    @Test
    public void bookmarksListFiltersAndCentresOnTheTappedOne() throws Exception {
        ImprovedMapFragment f = start();
        // Each row is title, latitude, longitude and date; both are stored for city kiev at level
        // 1 through addFavorite before the list is opened.
        String[][] bookmarks = {{"Home", "50.4470", "30.5200", "2020-01-01 10:00:00"}, {"Work", "50.4480", "30.5220", "2020-01-02 10:00:00"}};
        for (String[] b : bookmarks) {
            Poi poi = new Poi();
            poi.setCity("kiev");
            poi.setTitle(b[0]);
            poi.setLatitude(Double.parseDouble(b[1]));
            poi.setLongitude(Double.parseDouble(b[2]));
            poi.setDate(b[3]);
            poi.setLevel(1);
            OfflineMapSettings.getInstance(app).addFavorite(app, poi, "kiev");
        }
        ((ListView) view(f, "list_slidermenu")).performItemClick(null, 0, 0);
        // The bookmarks dialog's view is a LinearLayout with the filter field at child 0 and the
        // list at child 1.
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ListView items = (ListView) form.getChildAt(1);
        assertEquals(2, items.getAdapter().getCount());
        ((EditText) form.getChildAt(0)).setText("wor");
        // Typing "wor" leaves only Work, so the filter ignores case ("Work" holds "Wor", not
        // "wor") and Home drops out.
        assertEquals(1, items.getAdapter().getCount());
        // Tapping the remaining row centres the map on Work at 50.4480 and zooms to 19.
        items.performItemClick(null, 0, 0);
        assertEquals(19, f.mapViewPositions.get(0).getZoomLevel());
        assertEquals(50.4480, f.mapViewPositions.get(0).getCenter().latitude, 1e-6);
    }

    @Test
    public void gpsInfoFollowsTheFixesWhileOpen() throws Exception {
        // Starts with a fix already delivered, so the GPS dialog opened from entry 1 has a
        // position to show.
        ImprovedMapFragment f = startWithFix(50.4475, 30.5210);
        ((ListView) view(f, "list_slidermenu")).performItemClick(null, 1, 1);
        // A newer fix arrives while the dialog is open; the checks below prove the dialog updates
        // in place instead of keeping the values it opened with.
        feedFix(50.4480, 30.5220, 5, 10);
        android.app.Dialog gps = ShadowDialog.getLatestDialog();
        // Latitude is shown with six decimals, so 50.4480 reads 50.448000.
        assertEquals(String.format("%.6f", 50.4480), ((TextView) gps.findViewById(ResourceHelper.getId("latitudeText"))).getText().toString());
        // 36 km/h is 10 × 3.6, a speed of 10 m/s from the fed fix shown in km/h.
        assertEquals("36 km/h", ((TextView) gps.findViewById(ResourceHelper.getId("speedText"))).getText().toString());
    }

    /**
     * Starts with a fix at the given point and presses the my-place button, leaving the resulting
     * dialog or map move for the caller to check.
     */
    private static ImprovedMapFragment myPositionAt(double lat, double lon) throws Exception {
        ImprovedMapFragment f = startWithFix(lat, lon);
        click(view(f, "imageMyPlace"));
        return f;
    }

    @Test
    public void myPositionCentresOnTheFixAndSharesIt() throws Exception {
        ImprovedMapFragment f = myPositionAt(50.4475, 30.5210);
        // Inside the map the button centres on the fix at zoom 18 and adds a LocationOverlay
        // layer.
        assertEquals(18, f.mapViewPositions.get(0).getZoomLevel());
        assertEquals(50.4475, f.mapViewPositions.get(0).getCenter().latitude, 1e-6);
        boolean overlay = false;
        for (Layer layer : f.layerManagers.get(0).getLayers()) overlay |= layer instanceof LocationOverlay;
        assertTrue(overlay);
        // imageButtonInfo shares the position through a chooser; the share intent itself sits in
        // the chooser's EXTRA_INTENT.
        click(view(f, "imageButtonInfo"));
        Intent chooser = shadowOf(f.getActivity()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Coordinates are printed without trailing zeros, so 30.5210 appears as 30.521; the text
        // doubles as the failure message.
        assertTrue(text, text.contains("mlat=50.4475&mlon=30.521"));
    }

    @Test
    public void myPositionOutsideTheMapOffersToShowTheMap() throws Exception {
        // 50.40, 30.40 lies outside the bundled map's bounding box, so instead of centring, the
        // button asks with a dialog.
        ImprovedMapFragment f = myPositionAt(50.40, 30.40);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are outside the map", shadowOf(dialog).getTitle().toString());
        // Moves the map to zoom 12 at the outside point first, so the item below has to move it
        // back for the checks to pass.
        f.mapViewPositions.get(0).setMapPosition(new MapPosition(new LatLong(50.40, 30.40), (byte) 12));
        // Item 1 of the dialog's list shows the map: zoom 17 with the centre inside the map data's
        // bounding box.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(17, f.mapViewPositions.get(0).getZoomLevel());
        assertTrue(f.mapLayer.getMapDataStore().boundingBox().contains(f.mapViewPositions.get(0).getCenter()));
    }

    @Test
    public void myPositionWithoutPermissionExplainsAndAsks() throws Exception {
        // No location permission is granted here, so the button first explains, and its positive
        // button then requests fine location.
        ImprovedMapFragment f = start();
        click(view(f, "imageMyPlace"));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Arrays.asList(shadowOf(f.getActivity()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** Location allowed, with the device's location switched on or off, and no fix yet. */
    private ImprovedMapFragment myPositionWithoutFix(boolean locationOn) throws Exception {
        // Granted before start() so the screen sees the permission from the beginning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Switches the device location setting through the shadow location manager; no fix is ever
        // fed.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        ImprovedMapFragment f = start();
        click(view(f, "imageMyPlace"));
        return f;
    }

    @Test
    public void myPositionWithLocationOffLeadsToTheLocationSettings() throws Exception {
        ImprovedMapFragment f = myPositionWithoutFix(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off", shadowOf(dialog).getTitle().toString());
        // With location off, the dialog's positive button opens the system location settings.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(f.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void myPositionBeforeTheFirstFixSaysSo() throws Exception {
        myPositionWithoutFix(true);
        // With location on but no fix the answer is only a toast; the null latest dialog shows
        // none was opened in this test.
        assertEquals("Position not yet known", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void measuringAddsUpTheSegmentsUntilCleared() throws Exception {
        ImprovedMapFragment f = start();
        // imageMeasure turns map taps into measurement points; onTap is called on mapLayer
        // directly, with no layer or tap points.
        click(view(f, "imageMeasure"));
        f.mapLayer.onTap(new LatLong(50.4470, 30.5200), null, null);
        // The points go 0.001° north, then 0.001° east.
        f.mapLayer.onTap(new LatLong(50.4480, 30.5200), null, null);
        f.mapLayer.onTap(new LatLong(50.4480, 30.5210), null, null);
        assertEquals(3, f.measureLine.getLatLongs().size());
        // 0.001° of latitude is about 111.2 m, and 0.001° of longitude at 50.448° is 111.2 × cos
        // 50.448° ≈ 70.9 m, so the total is about 182.1 m, within 1 m.
        assertEquals(111.2 + 70.9, f.measureDistance, 1.0);
        Layers layers = f.layerManagers.get(0).getLayers();
        // Kept in locals because clearing nulls the fragment's fields, yet the layers must be
        // checked for these same objects afterwards.
        Layer label = f.measureLabel, pin = f.measurePin;
        assertTrue(layers.contains(label) && layers.contains(pin));
        // Clearing drops the line, label and pin and brings the measure button back.
        click(view(f, "imageButtonMeasureClear"));
        assertNull(f.measureLine);
        assertFalse(layers.contains(label) || layers.contains(pin));
        assertEquals(View.VISIBLE, view(f, "imageMeasure").getVisibility());
    }

    @Test
    public void aBookmarkTakesTheNearestPoiNameAndIsDeletedFromItsPin() throws Exception {
        ImprovedMapFragment f = start();
        // The long press lands next to a POI, so the add-bookmark dialog fills its name field
        // (child 1 of its form) with the POI's name and type.
        longPress(f, 50.44831, 30.51986, 1);   // next to Prorizna Coffee
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) ((LinearLayout) shadowOf(add).getView()).getChildAt(1);
        assertEquals("Prorizna Coffee (Cafe)", name.getText().toString());
        // Positive stores the bookmark under city kiev and puts its pin on the map.
        press(add, AlertDialog.BUTTON_POSITIVE);
        OfflineMapSettings settings = OfflineMapSettings.getInstance(app);
        assertEquals("Prorizna Coffee (Cafe)", settings.getFavorites(app, "kiev").get(0).getTitle());
        // The pin's dialog deletes through its negative button, removing both the marker and the
        // stored favorite.
        Marker pin = tapPin(f);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);   // Delete
        assertFalse(f.layerManagers.get(0).getLayers().contains(pin));
        assertTrue(settings.getFavorites(app, "kiev").isEmpty());
    }

    /** Taps the (last) bookmark pin, which opens its edit / share / delete dialog. */
    private Marker tapPin(ImprovedMapFragment f) {
        // Keeps the last Marker in layer order, so at least one pin must be on the map or pin
        // stays null.
        Marker pin = null;
        for (Layer layer : f.layerManagers.get(0).getLayers()) if (layer instanceof Marker) pin = (Marker) layer;
        // Taps the pin at its own position, with the tap point 5 px above the given layer point.
        pin.onTap(pin.getLatLong(), new Point(100, 100), new Point(100, 95));
        return pin;
    }

    @Test
    public void aBookmarkPinRenamesAndSharesTheBookmark() throws Exception {
        Poi poi = new Poi();
        poi.setCity("kiev");
        poi.setTitle("Home");
        poi.setLatitude(50.4470);
        poi.setLongitude(30.5200);
        poi.setDate("2020-01-01 10:00:00");
        // Stored before start() so the pin exists once the screen loads; level 3 is checked later
        // to survive the rename.
        poi.setLevel(3);
        OfflineMapSettings.getInstance(app).addFavorite(app, poi, "kiev");
        ImprovedMapFragment f = start();
        // The tap opens the edit dialog, whose name field is child 1 of its form.
        Marker old = tapPin(f);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(edit).getView()).getChildAt(1)).setText("Garden");
        // Positive saves the new title while the level stays 3, and the old Marker is replaced, so
        // it is no longer among the layers.
        press(edit, AlertDialog.BUTTON_POSITIVE);
        Poi saved = OfflineMapSettings.getInstance(app).getFavorites(app, "kiev").get(0);
        assertEquals("Garden", saved.getTitle());
        assertEquals(3, saved.getLevel());
        assertFalse(f.layerManagers.get(0).getLayers().contains(old));
        // tapPin now finds the replacement pin, the last Marker.
        tapPin(f);
        // The neutral button shares; the text prints 50.4470 and 30.5200 without trailing zeros.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals("Bookmark: Garden. Coordinates:50.447,30.52. Sent by Town Map Kiev",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    private static GraphHopper graph(ImprovedMapFragment f) throws Exception {
        // Waits for the background load to set graphReady, then reads the graphHopper field; both
        // are read by reflection.
        await(() -> ReflectionHelpers.<Boolean>getField(f, "graphReady"));
        return ReflectionHelpers.getField(f, "graphHopper");
    }

    @Test
    public void leavingTheAppLetsGoOfTheWakeLockAndComingBackClosesTheOldGraph() throws Exception {
        ImprovedMapFragment f = start();
        // The first graph is kept so the one built after coming back can be told apart from it.
        GraphHopper old = graph(f);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Leaving releases the wake lock; coming back takes it again.
        leave();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        comeBack();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Waits until a new GraphHopper has replaced the old one, and only then checks that the
        // old one's storage was closed.
        await(() -> ReflectionHelpers.getField(f, "graphHopper") != old);
        assertTrue(old.getGraphHopperStorage().isClosed());
    }

    @Test
    public void centringOnThePositionWithoutLocationRightsStillLoadsTheGraph() throws Exception {
        // With is_center_position set and no location permission granted, start() must still load
        // the graph; the only check is that graph() sees graphReady.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_center_position", true).commit();
        graph(start());
    }

    @Test
    public void theFourthRunAsksForARating() throws Exception {
        // The run count lives in the MYTOWNOFFLINEMAP preferences; a stored 3 makes this start the
        // fourth run.
        SharedPreferences prefs = app.getSharedPreferences("MYTOWNOFFLINEMAP", 0);
        prefs.edit().putInt("countRunApp", 3).commit();
        start();
        // start() raised the count from 3 to 4 and, on that run, asked for a rating.
        assertEquals(4, prefs.getInt("countRunApp", 0));
        assertEquals("Do you like Town Map Kiev?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void offlineTheFourthRunDoesNotAskForARating() throws Exception {
        app.getSharedPreferences("MYTOWNOFFLINEMAP", 0).edit().putInt("countRunApp", 3).commit();
        // The same fourth run, but with no active network the rating dialog is never shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A screen that hosts a location overlay and counts what the overlay tells it. */
    static class OverlayHost extends ContextWrapper implements LocationOverlay.LocationOverlayListener {
        /**
         * Boxed so null means setFallbackMode was never called; otherwise it holds the last mode
         * reported.
         */
        Boolean fallback;
        /**
         * Counts satellite callbacks so a test can tell whether the overlay still hears them after
         * onDestroy.
         */
        int satelliteReports;
        OverlayHost(Context base) { super(base); }
        public void setFallbackMode(boolean fallback) { this.fallback = fallback; }
        public void onLocationChanged(Location location) { }
        public void onSatelliteInfoChanged() { satelliteReports++; }
        public void onGpsStateChanged() { }
        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
    }

    /**
     * Context and listener for every overlay built here; its counters start at zero in each test.
     */
    private final OverlayHost host = new OverlayHost(app);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** An overlay on the platform providers (GPS on, location allowed); with fallback it also tracks them. */
    private LocationOverlay overlay(boolean useFallback) {
        // Permission and an enabled GPS provider come first so the overlay can register with the
        // platform providers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The graphic factory must exist before createBitmap can build the overlay's 8×8 bitmap.
        AndroidGraphicFactory.createInstance(app);
        return new LocationOverlay(host, new MapViewPosition(new DisplayModel()),
                AndroidGraphicFactory.INSTANCE.createBitmap(8, 8), false, useFallback);
    }

    @Test
    public void aFailedGoogleConnectionFallsBackOnThePlatformProviders() {
        LocationOverlay overlay = overlay(false);
        // Without the fallback flag tracking relies on the Google client; a SERVICE_MISSING
        // failure must switch the host to fallback and register the overlay with the location
        // manager.
        overlay.startTracking(false);
        overlay.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertEquals(Boolean.TRUE, host.fallback);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(overlay));
    }

    @Test
    public void stoppingWithAGoogleClientAlsoStopsThePlatformProviders() throws Exception {
        LocationOverlay overlay = overlay(true);
        // apiClient is private, so it is set by reflection; building with LocationServices.API
        // gives the overlay a client to stop.
        java.lang.reflect.Field client = LocationOverlay.class.getDeclaredField("apiClient");
        client.setAccessible(true);   // as setupGoogleApi builds it where Play services are installed
        client.set(overlay, new GoogleApiClient.Builder(app).addApi(LocationServices.API).build());
        // With fallback on, tracking registers with the platform providers alongside the client,
        // and stopTracking must undo that registration.
        overlay.startTracking(false);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(overlay));
        overlay.stopTracking();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(overlay));
    }

    @Test
    public void aDestroyedLocationOverlayNoLongerHearsTheSatellites() {
        LocationOverlay overlay = overlay(true);
        // Satellite tracking reports GNSS status to the host; idle() delivers the report on the
        // main looper before it is counted.
        overlay.setSatelliteTracking(true);
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder().build());
        idle();
        assertEquals(1, host.satelliteReports);
        // After onDestroy the same status must not reach the host, so the count stays at 1.
        overlay.onDestroy();
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder().build());
        idle();
        assertEquals(1, host.satelliteReports);
    }
}
