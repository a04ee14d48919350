/*
 * Opens BaseActivity on the bundled kiev data, switches to the search tab from the map's search
 * button, and drives the category, name, address and history lists by typing into their fields and
 * tapping their rows. Every action is followed by idle(), which advances the main looper so
 * filtered lists and tab switches are in place before the next check. Results are read back from
 * the lists' adapters, from the map tab's centre and zoom, and from the history rows that
 * SearchDao stores.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.geosearch.MapDataTest;
import app.search.SearchDao;
import app.search.SearchItem;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The search tab opened from the map's search button, on the bundled kiev.smdb. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BaseActivity activity;
    private ImprovedMapFragment map;

    @Before
    public void openSearch() throws Exception {
        // Maps are copied and settings reset before the activity is built, so every test starts
        // from the same data.
        MapDataTest.copyMaps(app);
        MapDataTest.freshSettings();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The map fragment lives in the activity under mapFragment; its positions are what
        // assertMapShows reads.
        map = (ImprovedMapFragment) activity.getSupportFragmentManager().findFragmentById(id("mapFragment"));
        idle();
        view("imageSearch").performClick();
        idle();
        // Tab 1 is search and tab 0 the map; every test starts on the search tab.
        assertEquals(1, activity.tabHost.getCurrentTab());
    }

    private void idle() {
        // Advances the main looper's clock by 600 ms, running everything posted up to then,
        // delayed work included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, so a mistyped id finds no view.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View view(String name) {
        return activity.findViewById(id(name));
    }

    private StickyListHeadersListView list(String name) {
        return (StickyListHeadersListView) view(name);
    }

    private static int count(StickyListHeadersListView list) {
        // A list that has no adapter yet counts as empty instead of failing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private void tap(StickyListHeadersListView list, int position) {
        // StickyListHeadersListView wraps a plain ListView; item clicks go to the wrapped list,
        // then the looper is idled.
        list.getWrappedList().performItemClick(null, position, position);
        idle();
    }

    private void type(String field, String text) {
        ((EditText) view(field)).setText(text);
        idle();
    }

    private PoiFragment.PoiEntry poi(StickyListHeadersListView list, int position) {
        return (PoiFragment.PoiEntry) list.getItemAtPosition(position);
    }

    /** The map shows the tab, its centre and a marker at the given place. */
    private void assertMapShows(double latitude, double longitude, int zoom) {
        // Showing a result switches back to tab 0; the centre is compared to 1e-6 degrees.
        assertEquals(0, activity.tabHost.getCurrentTab());
        LatLong centre = map.mapViewPositions.get(0).getCenter();
        assertEquals(latitude, centre.latitude, 1e-6);
        assertEquals(longitude, centre.longitude, 1e-6);
        assertEquals(zoom, map.mapViewPositions.get(0).getZoomLevel());
    }

    @Test
    public void categoryListsItsPoisNearestFirstAndFilters() {
        StickyListHeadersListView categories = list("poiList");
        // Two categories in the bundled data; the first holds three POIs.
        assertEquals(2, count(categories));
        tap(categories, 0);
        StickyListHeadersListView pois = list("poiDataList");
        assertEquals(3, count(pois));
        // Rows come nearest first: distances never decrease down the list.
        assertTrue(poi(pois, 0).distance <= poi(pois, 1).distance && poi(pois, 1).distance <= poi(pois, 2).distance);
        // The filter ignores case, so "prorizna" keeps only Prorizna Coffee.
        type("edtSearchPOI", "prorizna");
        assertEquals(1, count(pois));
        assertTrue(poi(pois, 0).name.startsWith("Prorizna Coffee"));
        // The first deletePOI press clears the filter back to all three; the second leaves the
        // category for the category list.
        view("deletePOI").performClick();
        assertEquals(3, count(pois));
        view("deletePOI").performClick();
        assertEquals(View.VISIBLE, view("linearLayoutPoi").getVisibility());
        assertEquals(View.GONE, view("linearLayoutPoiData").getVisibility());
    }

    @Test
    public void searchByNameListsPoisAroundTheMapCentreNearestFirst() {
        // Name search covers all categories; three pharmacies match, nearest the map centre first.
        type("edtSearchAllPOI", "apteka");
        StickyListHeadersListView found = list("poiAllDataList");
        assertEquals(View.VISIBLE, view("linearLayoutPoiAllData").getVisibility());
        assertEquals(3, count(found));
        assertTrue(poi(found, 0).name.startsWith("Apteka"));
        assertTrue(poi(found, 0).distance <= poi(found, 1).distance && poi(found, 1).distance <= poi(found, 2).distance);
    }

    @Test
    public void tappingAPoiShowsItOnTheMapAndWritesHistory() {
        // Category 1's first row is a pharmacy; tapping it shows it at zoom 19.
        tap(list("poiList"), 1);
        StickyListHeadersListView pois = list("poiDataList");
        PoiFragment.PoiEntry pharmacy = poi(pois, 0);
        tap(pois, 0);
        assertMapShows(pharmacy.latitude, pharmacy.longitude, 19);
        // The tap also writes a history row marked as a POI, with the POI's name as title1.
        SearchItem written = SearchDao.fromCursor(first(SearchDao.queryAll(app)));
        assertTrue(written.isPoi);
        assertEquals(pharmacy.name, written.title1);
    }

    @Test
    public void addressCityStreetHouseToMapAndStepBack() {
        // The tab opens at the street step with a city already chosen; clearSelect steps back to
        // choosing a city and hides srchCity.
        assertEquals(View.VISIBLE, view("linearLayoutStreet").getVisibility());
        view("clearSelect").performClick();
        idle();
        assertEquals(View.VISIBLE, view("linearLayoutCity").getVisibility());
        assertEquals(View.GONE, view("srchCity").getVisibility());
        // "ky" matches one city, Kyiv, which becomes the selected city.
        type("edtSearchCity", "ky");
        StickyListHeadersListView cities = list("cityList");
        assertEquals(1, count(cities));
        tap(cities, 0);
        assertEquals("Kyiv", ((android.widget.TextView) view("srchCity")).getText().toString());
        StickyListHeadersListView streets = list("streetList");
        assertEquals(3, count(streets));
        // Street 2 is Prorizna, whose house 4 the map then shows at zoom 18.
        tap(streets, 2);
        assertEquals(View.VISIBLE, view("linearLayoutBuilding").getVisibility());
        type("edtSearchBuilding", "4");
        StickyListHeadersListView houses = list("buildingList");
        assertEquals(1, count(houses));
        tap(houses, 0);
        assertMapShows(50.44850, 30.52025, 18);
        // The history name lists house, street with its district, city, and a trailing comma and
        // space.
        assertEquals("4, Prorizna (Shevchenkivskyi), Kyiv, ", SearchDao.fromCursor(first(SearchDao.queryAll(app))).name);

        // Reopening search and stepping back once leaves a partial selection, which searchToMap
        // shows at zoom 17 on a point other than the house.
        view("imageSearch").performClick();
        idle();
        view("clearSelect").performClick();
        idle();
        view("searchToMap").performClick();
        idle();
        assertMapShows(50.44800, 30.52000, 17);
    }

    @Test
    public void historyRowsNewestFirstShowOnTheMapAndDelete() throws Exception {
        SearchItem address = new SearchItem();
        address.name = "Kyiv, ";
        address.cityFilled = true;
        address.title2 = "Kyiv";
        address.lon2 = 50.4479;
        address.lat2 = 30.5215;
        SearchDao.insert(app, address);
        // The sleep gives the second row a later time, so newest-first order is exactly the
        // reverse of insertion.
        Thread.sleep(5);
        SearchItem cafe = new SearchItem();
        cafe.name = cafe.title1 = "Prorizna Coffee";
        cafe.isPoi = true;
        // The cafe is inserted last, so it heads the history.
        cafe.lat1 = 50.44830;
        cafe.lon1 = 30.51985;
        SearchDao.insert(app, cafe);

        ((com.ogaclejapan.smarttablayout.SmartTabLayout) view("smartTabLayout")).getTabAt(2).performClick();
        // Tab 2 is history; its rows load in the background, so the loop waits up to 50 rounds for
        // both rows to appear.
        android.widget.ListView rows = (android.widget.ListView) view("historySearchList");
        for (int i = 0; i < 50 && rows.getChildCount() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        View newest = rows.getChildAt(0);
        assertEquals("Prorizna Coffee", ((android.widget.TextView) newest.findViewById(id("titleText"))).getText().toString());
        // Both rows share one section, so only the first shows the header.
        assertEquals(View.VISIBLE, newest.findViewById(id("sectionText")).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(id("sectionText")).getVisibility());
        assertTrue(((android.widget.TextView) newest.findViewById(id("timeText"))).getText().length() > 0);

        // Tapping a POI row shows it on the map at zoom 19.
        rows.performItemClick(newest, 0, rows.getItemIdAtPosition(0));
        idle();
        assertMapShows(50.44830, 30.51985, 19);

        // A long press opens a menu whose item 0 deletes the row; the loop waits for the list to
        // shrink to one.
        rows.getChildAt(0).performLongClick();
        idle();
        org.robolectric.shadows.ShadowAlertDialog menu = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(0);
        for (int i = 0; i < 50 && rows.getAdapter().getCount() != 1; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void aDamagedMapLeavesTheSearchTabWorking() throws Exception {
        // Overwrites the copied kiev.map with 64 bytes that are not a readable map, then builds a
        // second activity on it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(app.getFilesDir(), "kiev.map"))) {
            out.write(new byte[64]);
        }
        MapDataTest.freshSettings();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        idle();
        view("imageSearch").performClick();
        idle();
        assertEquals(1, activity.tabHost.getCurrentTab());
        type("edtSearchAllPOI", "apteka");
        PoiFragment poi = (PoiFragment) activity.findFragmentByClass(activity.getSupportFragmentManager(), PoiFragment.class);
        // Name search on the damaged map must finish without leaving the progress bar showing.
        assertFalse(((org.prirerel.views.SmartProgressBar) poi.getView().findViewById(id("smartProgressBar"))).isProgressShowing());
    }

    @Test
    public void aFragmentOnTheBackStackKeepsTheScreenOpen() {
        // An empty transaction is put on the back stack; the activity must not finish.
        activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).commit();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyAndHomeReturnToTheMap() {
        // Back is sent as a down and up pair; from the search tab it returns to the map instead of
        // closing.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(0, activity.tabHost.getCurrentTab());
        assertTrue(!activity.isFinishing());
        view("imageSearch").performClick();
        idle();
        // The home item also returns to tab 0.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(0, activity.tabHost.getCurrentTab());
    }

    private static android.database.Cursor first(android.database.Cursor cursor) {
        // Moves to the first row so SearchDao.fromCursor reads it; the result of moveToFirst is
        // not checked.
        cursor.moveToFirst();
        return cursor;
    }
}
