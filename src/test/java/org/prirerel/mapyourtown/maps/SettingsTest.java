/*
 * Robolectric tests that tap rows of the settings list and then check their effects, either in the
 * preferences or on a freshly built map screen (BaseActivity and its ImprovedMapFragment). setUp
 * puts the bundled maps in place and reloads the settings before every test, so each one starts
 * from the same files and preferences. The helpers build a new activity for every step and idle
 * the main looper afterwards, so work the framework posts has run before anything is clicked or
 * read. The storage tests compare paths against volumeMaps, the app's data folder on the first
 * external volume.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.mapyourtown.QuickPrefsActivity;
import org.prirerel.mapyourtown.StorageActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.geosearch.MapDataTest;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The settings screen: changes that the map screen applies, and moving the maps to another volume. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's folder under Android/data on the first external volume, ending in a slash; the
     * storage tests expect the moved maps to land here.
     */
    private String volumeMaps;

    @Before
    public void setUp() throws Exception {
        // Files first, then settings, so the reloaded settings see the maps already in place.
        MapDataTest.copyMaps(app);
        restart();
        String volume = app.getExternalFilesDirs("")[0].getPath();
        // The path is cut at "/Android/data", and the package folder is rebuilt from there: a path
        // ending in /Android/data/<package>/files gives the same path without "files" and with a
        // trailing slash. A path without "/Android/data" makes indexOf return -1, and substring
        // then throws.
        volumeMaps = volume.substring(0, volume.indexOf("/Android/data")) + "/Android/data/" + app.getPackageName() + "/";
    }

    /** As a new process: the settings are read again from the preferences. */
    private static void restart() throws Exception {
        MapDataTest.freshSettings();
    }

    private int id(String name) {
        // getIdentifier gives 0 for an unknown name, so a misspelt id fails later at the
        // findViewById or cast that uses it.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** Taps the settings row at position (0 is "storage"). */
    private QuickPrefsActivity tapSetting(int position) {
        QuickPrefsActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class).setup().get();
        // Lets the list that the activity posts during setup fill in before the click; otherwise
        // the row at position may not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        // No row view is passed, and the position also serves as the item id.
        prefs.getListView().performItemClick(null, position, position);
        return prefs;
    }

    /** Settings → storage → the first volume. */
    private StorageActivity pickVolume() {
        tapSetting(0);
        // The intent the storage row started; building StorageActivity from it passes on its
        // extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, started).setup().get();
        ((StickyListHeadersListView) storage.findViewById(id("oamStorageList"))).getWrappedList().performItemClick(null, 0, 0);
        return storage;
    }

    private ImprovedMapFragment openMapScreen() {
        Activity map = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Runs the fragment's posted startup work, so its map positions and view are ready for the
        // callers' assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return (ImprovedMapFragment) ((BaseActivity) map).getSupportFragmentManager().findFragmentById(id("mapFragment"));
    }

    @Test
    public void hidingTheZoomButtonsReachesTheMapScreen() throws Exception {
        // Row 2 toggles the zoom buttons; the preference defaults to true, so one tap must leave
        // it false.
        tapSetting(2);
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_showzoombuttons", true));
        // The buttons are hidden with INVISIBLE, not GONE, so this exact value is checked.
        assertEquals(View.INVISIBLE, openMapScreen().getView().findViewById(id("zoomin")).getVisibility());
    }

    @Test
    public void ukrainianMapLanguageNamesTheStreetsAndTheMapOpensOnTheTown() throws Exception {
        tapSetting(1);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the language dialog is the language under test (Ukrainian, by the test's
        // name).
        shadowOf(languages).clickOnItem(2);
        // The item's own dismiss is posted to the dialog's window, which Robolectric never draws.
        languages.dismiss();
        // Runs the work the choice posted before the map screen is built, so the map reads the new
        // language.
        shadowOf(Looper.getMainLooper()).idle();
        ImprovedMapFragment map = openMapScreen();
        org.mapsforge.core.model.LatLong centre = map.mapViewPositions.get(0).getCenter();
        // The map must open on the town centre, checked to within 1e-6 degrees.
        assertEquals(50.4479, centre.latitude, 1e-6);
        assertEquals(30.5215, centre.longitude, 1e-6);
        map.getActivity().findViewById(id("imageSearch")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StickyListHeadersListView streets = map.getActivity().findViewById(id("streetList"));
        // The search list holds exactly three entries in this language, and the first two are
        // checked by their name prefix.
        assertEquals(3, streets.getAdapter().getCount());
        assertTrue(((AddressFragment.AddressItem) streets.getItemAtPosition(0)).name.startsWith("Городецького"));
        assertTrue(((AddressFragment.AddressItem) streets.getItemAtPosition(1)).name.startsWith("Прорізна"));
    }

    @Test
    public void movesTheMapsToTheOtherVolumeAndTheMapOpensThemThere() throws Exception {
        StorageActivity storage = pickVolume();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("storage_move_file"), shadowOf(confirm).getMessage().toString());
        // The neutral button confirms the move, which then runs off the main thread.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Polls for at most 200 × 50 ms = 10 s, idling the main looper each round so that results
        // posted by the move are delivered; the loop stops as soon as the activity finishes.
        for (int i = 0; i < 200 && !storage.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(storage.isFinishing());
        assertTrue(new File(volumeMaps, "kiev.smdb").exists());
        assertTrue(new File(volumeMaps, "graph/properties").exists());
        // Moving removes the map from internal storage; it does not leave a copy behind.
        assertFalse(new File(app.getFilesDir(), "kiev.map").exists());

        // Reloads the settings so the map screen reads the new map folder from the preferences.
        restart();
        ImprovedMapFragment map = openMapScreen();
        assertEquals(new File(volumeMaps), map.getMapDirectory());
        assertNotNull(map.mapFile);
    }

    @Test
    public void theVolumeThatHoldsTheMapsIsAlreadySet() throws Exception {
        // commit writes synchronously, so pickVolume already sees this folder as the current map
        // location and shows "already set" instead of the move confirmation.
        app.getSharedPreferences("MYTOWNOFFLINEMAP", 0).edit().putString("downloadPatch", volumeMaps).commit();
        pickVolume();
        assertEquals(string("storage_already_set"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
