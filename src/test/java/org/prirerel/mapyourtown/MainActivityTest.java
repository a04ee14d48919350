/*
 * Drives MainActivity under Robolectric on the map that is copied in before each test. The tests
 * click its buttons, dialogs and map layer, then check the map position, the layers and the saved
 * settings that result. Each test gets a fresh activity from setUp, and tearDown waits for zoom
 * animations to end before destroying it; two tests call tearDown and set up a new activity
 * themselves. The dialog helpers read the dialog Robolectric recorded last, so each step must open
 * its dialog just before the dialog is read. Background work such as loading the routing graph
 * runs on real threads, so waitFor alternates real sleeps with main-looper idling.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import app.geosearch.MapDataTest;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.MapViewPosition;
import resources.ResourceHelper;

/** MainActivity's jobs on the bundled kiev map, from its own screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TargetSdk30LocationManager.class)
public class MainActivityTest {

    /** The app targets API 30, where GpsStatus listeners are still taken (Robolectric refuses them above API 30 whatever the target). */
    @Implements(LocationManager.class)
    public static class TargetSdk30LocationManager extends ShadowLocationManager {
        /**
         * Reports every GpsStatus listener as accepted without keeping it, so the activity's
         * registration succeeds but no status callbacks ever arrive.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        /**
         * No listener was kept, so removal has nothing to undo.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /**
     * Reassigned by setUp and by tests that rebuild the activity; tearDown always acts on the
     * latest one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The maps are copied before the activity is built, because the activity already has a map
        // open once setup returns.
        MapDataTest.copyMaps(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Stops the map's drawing threads and the graph before the next test. A zoom animation ends first:
     * Robolectric draws no frame, so a drawing thread stopped in mid-animation would wait for one forever.
     */
    @After
    public void tearDown() throws Exception {
        // waitFor polls for about 20 s and fails the test if an animation is still running by
        // then.
        waitFor(() -> activity.mapViewPositions.stream().noneMatch(MapViewPosition::animationInProgress));
        // The lifecycle runs in order: pause, then stop, then destroy.
        controller.pause().stop().destroy();
    }

    /**
     * Ids are resolved by resource name at run time.
     */
    private View view(String id) throws Exception {
        return activity.findViewById(ResourceHelper.getId(id));
    }

    @Test
    public void opensTheMapOnTheTopCity() {
        assertEquals("kiev", activity.currentMap.kind);
        assertTrue(activity.layerManagers.get(0).getLayers().contains(activity.mapLayer));
        MapPosition position = activity.mapViewPositions.get(0).getMapPosition();
        assertEquals(17, position.zoomLevel);
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(50.4479, position.latLong.latitude, 1e-4);
        assertEquals(30.5215, position.latLong.longitude, 1e-4);
    }

    @Test
    public void zoomButtonsWorkWithin8To19() throws Exception {
        View zoomIn = view("zoomin");
        View zoomOut = view("zoomout");
        // Zooming in from 18 reaches the top level, 19, which must disable the zoom-in button.
        activity.mapViewPositions.get(0).setZoomLevel((byte) 18);
        zoomIn.performClick();
        assertEquals(19, activity.mapViewPositions.get(0).getZoomLevel());
        assertFalse(zoomIn.isEnabled());
        // Zooming out from 9 reaches the bottom level, 8, which disables zoom-out and enables
        // zoom-in again.
        activity.mapViewPositions.get(0).setZoomLevel((byte) 9);
        zoomOut.performClick();
        assertEquals(8, activity.mapViewPositions.get(0).getZoomLevel());
        assertFalse(zoomOut.isEnabled());
        assertTrue(zoomIn.isEnabled());
        // At the bottom level the zoom-out button shows its pressed translucent image, read back
        // through the resource id the drawable was created from.
        assertEquals(ResourceHelper.getDrawableId("zoom_minus_pressed_translucent"), shadowOf(((android.widget.ImageView) zoomOut).getDrawable()).getCreatedFromResId());
    }

    /**
     * Runs every task on the main looper that is due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the picker or result dialog shown last, after typing filter (null: none). */
    private static ListView latestList(String filter) {
        // Assumes the dialog's view holds the filter field as its first child and the list as its
        // second; any other layout gives a ClassCastException.
        ViewGroup content = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Counts read after this call come from the list once this text is set, so they are counts
        // of the filtered list.
        if (filter != null) ((EditText) content.getChildAt(0)).setText(filter);
        return (ListView) content.getChildAt(1);
    }

    private static void pick(ListView list, int position) {
        // The item view is built by the adapter so that the click listener gets a real view; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling lets the work posted by the click run before the next assertion.
        idle();
    }

    private void assertCentre(double latitude, double longitude, int zoom) {
        MapPosition position = activity.mapViewPositions.get(0).getMapPosition();
        assertEquals(zoom, position.zoomLevel);
        // A tolerance of 1e-5 degrees is about 1 m, so the map must sit exactly on the point that
        // was picked.
        assertEquals(latitude, position.latLong.latitude, 1e-5);
        assertEquals(longitude, position.latLong.longitude, 1e-5);
    }

    private Layer topLayer() {
        // The last layer is the one added most recently, which is drawn on top.
        return activity.layerManagers.get(0).getLayers().get(activity.layerManagers.get(0).getLayers().size() - 1);
    }

    @Test
    public void addressDialogPicksTownStreetHouseAndShowsIt() throws Exception {
        // The first entry of the search menu opens the address dialog.
        activity.runSearch(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Dialog address = ShadowDialog.getLatestDialog();
        Button city = address.findViewById(ResourceHelper.getId("CityButton"));
        Button street = address.findViewById(ResourceHelper.getId("StreetButton"));
        Button house = address.findViewById(ResourceHelper.getId("BuildingButton"));
        // The town is already chosen, so streets can be picked at once, but houses only after a
        // street.
        assertEquals("Kyiv", city.getText().toString());
        assertTrue(street.isEnabled());
        assertFalse(house.isEnabled());

        city.performClick();
        // Filtering by "Ky" and picking the first town keeps the same town and leaves houses
        // disabled.
        pick(latestList("Ky"), 0);
        assertEquals("Kyiv", city.getText().toString());
        assertFalse(house.isEnabled());
        city.performClick();
        // Without a filter the town list has a single entry.
        assertEquals(1, latestList(null).getAdapter().getCount());
        pick(latestList(null), 0);

        street.performClick();
        // Typing "pro" must narrow the street list to exactly one street.
        ListView streets = latestList("pro");
        assertEquals(1, streets.getAdapter().getCount());
        pick(streets, 0);
        assertTrue(street.getText().toString().startsWith("Prorizna"));
        assertTrue(house.isEnabled());

        house.performClick();
        // The second house in the list is "4".
        pick(latestList(null), 1);
        assertEquals("4", house.getText().toString());
        address.findViewById(ResourceHelper.getId("ToMapButton")).performClick();
        // Going to the map centres it on the house at zoom 18 and puts a SelectionMarker on top.
        assertCentre(50.44850, 30.52025, 18);
        Layer bubble = topLayer();
        assertTrue(bubble instanceof SelectionMarker);
        // Tapping the marker removes it from the layers.
        bubble.onTap(null, new Point(100, 100), new Point(100, 100));
        assertFalse(activity.layerManagers.get(0).getLayers().contains(bubble));
    }

    @Test
    public void addressDialogResetsAndCancels() throws Exception {
        activity.runSearch(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Dialog address = ShadowDialog.getLatestDialog();
        address.findViewById(ResourceHelper.getId("StreetButton")).performClick();
        pick(latestList(null), 0);
        // Resetting the town clears both the town and the street and disables the street button
        // again.
        address.findViewById(ResourceHelper.getId("ResetCity")).performClick();
        assertEquals(null, activity.selectedCity);
        assertEquals(null, activity.selectedStreet);
        assertFalse(address.findViewById(ResourceHelper.getId("StreetButton")).isEnabled());
        address.findViewById(ResourceHelper.getId("CancelButton")).performClick();
        assertFalse(address.isShowing());

        activity.runSearch(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // After the reset, going to the map shows the point the map opens on, but at zoom 12.
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("ToMapButton")).performClick();
        assertCentre(50.4479, 30.5215, 12);
    }

    @Test
    public void poiByKindListsNearestFirstAndJumpsToIt() throws Exception {
        activity.runSearch(null);
        // The second entry of the search menu lists point-of-interest kinds: two on this map, with
        // "Cafes" first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, kinds.getListView().getAdapter().getCount());
        assertEquals("Cafes", kinds.getListView().getAdapter().getItem(0));
        shadowOf(kinds).clickOnItem(0);
        idle();
        ListView pois = latestList(null);
        // There are three cafes, and the nearest is listed first.
        assertEquals(3, pois.getAdapter().getCount());
        View nearest = pois.getAdapter().getView(0, null, pois);
        assertEquals("Prorizna Coffee (Cafe)", ((TextView) nearest.findViewById(ResourceHelper.getId("textView_title"))).getText().toString());
        // The filter is typed into the same dialog and must leave a single entry.
        pois = latestList("Prorizna");
        assertEquals(1, pois.getAdapter().getCount());
        pick(pois, 0);
        // Picking that entry centres the map on the cafe at zoom 19.
        assertCentre(50.44830, 30.51985, 19);
        // Tapping the cafe's marker offers to add it to bookmarks; the positive button saves one
        // favourite for the kiev map.
        topLayer().onTap(null, new Point(100, 100), new Point(100, 100));
        idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, app.geosearch.OfflineMapSettings.getInstance(activity).getFavorites(activity, "kiev").size());
    }

    /** Runs the main looper while background work (graph load, route) goes on, up to 20 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 400 passes with a 50 ms sleep each, about 20 s plus the idling; the final
        // assertTrue fails the test if the condition never held.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.call());
    }

    private void longPressRoute(double latitude, double longitude) {
        // The map layer takes the long press with null screen points. The first entry of its menu
        // marks where a route starts or ends.
        activity.mapLayer.onLongPress(new LatLong(latitude, longitude), null, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    @Test
    public void measuresTheTappedPathInKm() throws Exception {
        view("imageMeasure").performClick();
        // The three taps go 0.001° north, then 0.001° east.
        activity.mapLayer.onTap(new LatLong(50.4470, 30.5200), null, null);
        activity.mapLayer.onTap(new LatLong(50.4480, 30.5200), null, null);
        activity.mapLayer.onTap(new LatLong(50.4480, 30.5210), null, null);
        // 0.001° of latitude is about 111.2 m, and 0.001° of longitude at 50.448° north is 111.2 ×
        // cos 50.448° ≈ 70.8 m; the total must match within 1.
        assertEquals(111.2 + 70.8, activity.measureDistance, 1.0);
        assertEquals(3, activity.measurePolyline.getLatLongs().size());
        assertTrue(activity.layerManagers.get(0).getLayers().contains(activity.measureLabelMarker));
        // Clearing sets the distance back to zero and shows the measure button again.
        view("imageButtonMeasureClear").performClick();
        assertEquals(0.0, activity.measureDistance, 0.0);
        assertEquals(View.VISIBLE, view("imageMeasure").getVisibility());
    }

    @Test
    public void routesBetweenTwoLongPressesElseSaysSo() throws Exception {
        // routingReady is read by reflection; routes can be built only once the graph has loaded
        // in the background.
        waitFor(() -> ReflectionHelpers.getField(activity, "routingReady"));
        // The two long presses set the start and then the end, 0.003° of longitude apart on the
        // same latitude.
        longPressRoute(50.44850, 30.52000);
        longPressRoute(50.44850, 30.52300);
        waitFor(() -> activity.routePolyline != null);
        // The route length must be 546 m, give or take 15.
        assertEquals(546, activity.routeWrapper.getDistance(), 15);
        assertTrue(activity.routeTurnMarkers.size() >= 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(ResourceHelper.getStringId("route_general_information"))));
        Point here = new Point(100, 100);
        // Tapping the second turn marker shows a bubble, held in tappedTurnMarker, and a tap on
        // the bubble removes it.
        activity.routeTurnMarkers.get(1).onTap(activity.routeTurnMarkers.get(1).getLatLong(), here, here);
        Layer bubble = activity.tappedTurnMarker;
        assertTrue(activity.layerManagers.get(0).getLayers().contains(bubble));
        bubble.onTap(null, here, here);
        assertFalse(activity.layerManagers.get(0).getLayers().contains(bubble));

        // For this second pair of points no route is built, so the can't-build toast must show and
        // the route line must be gone.
        longPressRoute(50.44850, 30.52000);
        longPressRoute(50.44400, 30.52280);
        String noRoute = activity.getString(ResourceHelper.getStringId("dialog_routing_cant_build_route"));
        // The failure is reported by the background search, so the test waits for the toast rather
        // than reading it at once.
        waitFor(() -> noRoute.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.layerManagers.get(0).getLayers().contains(activity.routePolyline));
    }

    @Test
    public void myPlaceCentresOnTheFixAndSharesIt() throws Exception {
        // Before any fix arrives, the button only shows a toast.
        view("imageMyPlace").performClick();
        assertEquals(activity.getString(ResourceHelper.getStringId("Position_not_yet_known")), ShadowToast.getTextOfLatestToast());
        Location fix = new Location("gps");
        fix.setLatitude(50.4475);
        fix.setLongitude(30.5210);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the registered listeners, and idle runs whatever they
        // post.
        shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        view("imageMyPlace").performClick();
        // With a fix, the map centres on it at zoom 18, and a LocationLayer is on top.
        assertCentre(50.4475, 30.5210, 18);
        assertTrue(topLayer() instanceof app.geosearch.LocationLayer);

        assertEquals(View.VISIBLE, view("imageButtonInfo").getVisibility());
        // The info button shares the position through a chooser. The share intent inside it
        // carries the fix as mlat=50.4475 and mlon=30.521, the longitude without its trailing
        // zero.
        view("imageButtonInfo").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("openstreetmap.org/?mlat=50.4475&mlon=30.521"));
    }

    /**
     * Clicks a drawer row by its position alone, with no view.
     */
    private void clickDrawer(int position) throws Exception {
        ((ListView) view("list_slidermenu")).performItemClick(null, position, position);
        idle();
    }

    @Test
    public void longPressBookmarksANearbyPoiThatTheDrawerListsAndThePinDeletes() throws Exception {
        // A long press near a pharmacy, followed by the menu's second entry, opens the
        // add-bookmark form with the nearby place's name filled in as its second child.
        activity.mapLayer.onLongPress(new LatLong(50.44715, 30.52250), null, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(add).getView();
        assertEquals("Apteka No 1 (Pharmacy)", ((EditText) form.getChildAt(1)).getText().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new bookmark's pin is the top layer; it is kept to tap later.
        Layer pin = topLayer();

        // Drawer entry 0 lists the bookmarks, and picking one centres the map on it at zoom 19.
        clickDrawer(0);
        ListView favourites = latestList(null);
        assertEquals(1, favourites.getAdapter().getCount());
        pick(favourites, 0);
        assertCentre(50.44715, 30.52250, 19);

        // Tapping the pin asks about it, and the negative button deletes both the pin and the
        // saved favourite.
        pin.onTap(null, new Point(100, 100), new Point(100, 100));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.layerManagers.get(0).getLayers().contains(pin));
        assertEquals(0, app.geosearch.OfflineMapSettings.getInstance(activity).getFavorites(activity, "kiev").size());
    }

    @Test
    public void drawerShowsGpsInfoSettingsAboutAndKeepsAdsWithoutBilling() throws Exception {
        // The drawer has five rows: bookmarks at 0, then GPS info, settings, about and ad removal.
        assertEquals(5, ((ListView) view("list_slidermenu")).getAdapter().getCount());
        // Row 1 opens a dialog that shows satellite counts.
        clickDrawer(1);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("satsUsedText")).isShown());
        // Row 2 starts QuickPrefsActivity.
        clickDrawer(2);
        assertEquals(QuickPrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickDrawer(3);
        // Row 3 shows the app version, 1.0 here.
        TextView version = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("appVersion_Text2"));
        assertEquals("1.0", version.getText().toString());
        // Row 4 deals with ad removal; without billing in the test, ads stay on.
        clickDrawer(4);
        assertFalse(app.geosearch.OfflineMapSettings.getInstance(activity).adsDisabled);
    }

    @Test
    public void myPlaceOutsideTheMapOffersToShowTheMap() throws Exception {
        // This fix lies outside the bundled map.
        Location far = new Location("gps");
        far.setLatitude(50.40);
        far.setLongitude(30.50);
        far.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);
        idle();
        // The view is moved away first, so that the later recentring can be seen.
        activity.mapViewPositions.get(0).setMapPosition(new MapPosition(new LatLong(50.445, 30.515), (byte) 14));
        view("imageMyPlace").performClick();
        AlertDialog outside = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, outside.getListView().getAdapter().getCount());
        // The second entry shows the map itself, back at its opening point and zoom 17.
        shadowOf(outside).clickOnItem(1);
        assertCentre(50.4479, 30.5215, 17);
    }

    @Test
    public void pausesWithNoMapInstalled() throws Exception {
        // kiev.map is moved aside so that the activity starts with no map. The finally block
        // renames it back even if an assertion fails, so later tests still find it.
        java.io.File map = new java.io.File(activity.getMapDirectory(), "kiev.map");
        java.io.File aside = new java.io.File(map.getPath() + ".aside");
        // The running activity is torn down before the map file it uses is renamed.
        tearDown();
        assertTrue(map.renameTo(aside));
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            assertEquals(null, activity.currentMap);
            // Pausing and resuming without a map must not throw.
            controller.pause().resume();
            // No map set a position, so the scale still differs from the zoom level, as in a zoom animation.
            activity.mapViewPositions.get(0).setMapPosition(new MapPosition(new LatLong(50.4479, 30.5215), (byte) 12));
        } finally {
            aside.renameTo(map);
        }
    }

    @Test
    public void bannerSitsAtTheTopWhenOnline() throws Exception {
        ViewGroup main = (ViewGroup) view("mainLayout");
        // The ad view is the layout's last child.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void fourthRunAsksForARatingAndANoAsksForFeedback() throws Exception {
        app.geosearch.OfflineMapSettings settings = app.geosearch.OfflineMapSettings.getInstance(activity);
        // With a run count of 3 and both flags false, the next start is the fourth run, which asks
        // for a rating.
        settings.runCount = 3;
        settings.notLikeThisApp = settings.rememberRateUs = false;
        // The activity is rebuilt, and the test relies on it reading this same settings object.
        tearDown();
        setUp();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith(activity.getString(ResourceHelper.getStringId("app_like"))));
        // Answering no sets the dislike flag and starts a chooser for an e-mail with the mailto
        // scheme.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(settings.notLikeThisApp);
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", feedback.getData().getScheme());
    }
}
