/*
 * Robolectric tests that copy the bundled map assets into the application's files folder before
 * each test, then read that copy through MapDataSource, mapsforge and GraphHopper. copyMaps copies
 * each file under assets/maps straight into the files folder, except the graph subfolder, whose
 * files go into files/graph. The tests walk the address levels, region, city, street and house,
 * passing the previous result's id at each step. They then check POI types and their POIs, and
 * finally open the map file and route on foot over the graph. copyMaps and freshSettings are
 * public static and need no test instance.
 */
package app.geosearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.Parameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.reader.MapFile;
import org.prirerel.mapyourtown.TownMapApplication;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/** The bundled region, copied into the files folder, read as the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    private File dir;

    /** Copies assets/maps and maps/graph into the files folder, as the splash does. */
    public static File copyMaps(Context context) throws Exception {
        File dir = context.getFilesDir();
        AssetManager assets = context.getAssets();
        // The graph folder is created first because FileOutputStream does not create missing
        // parent folders.
        new File(dir, "graph").mkdirs();
        for (String name : assets.list("maps")) {
            // assets.list returns names only and this loop goes one level into maps/graph, so any
            // folder nested inside it is not copied.
            if (name.equals("graph")) {
                for (String part : assets.list("maps/graph")) copy(assets, "maps/graph/" + part, new File(dir, "graph/" + part));
            } else {
                copy(assets, "maps/" + name, new File(dir, name));
            }
        }
        return dir;
    }

    /** Forgets the settings singleton that an earlier test of this JVM left, as a new process would. */
    public static void freshSettings() throws Exception {
        // instance is private, so setAccessible lifts that check and set(null, null) clears the
        // static field.
        java.lang.reflect.Field instance = OfflineMapSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void copy(AssetManager assets, String path, File to) throws Exception {
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream. The loop also stops on 0, which read
            // returns only for a zero-length buffer.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test copies the assets again over whatever the previous
        // one left.
        dir = copyMaps(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsTheRegionAndAnswersEachAddressLevel() {
        ArrayList<SearchResult> maps = MapDataSource.listMaps(dir, TownMapApplication.getAppPackage());
        assertEquals(1, maps.size());
        assertEquals("kiev", maps.get(0).kind);

        Context context = RuntimeEnvironment.getApplication();
        // "default" is the map language, and 0 is passed where the later calls pass the parent's
        // id. An empty query with First50 lists from the start.
        ArrayList<SearchResult> cities = MapDataSource.searchAddresses(context, dir, "kiev", AddressLevel.City, ListMode.First50, "default", 0, "");
        assertEquals("Kyiv", cities.get(0).name);
        ArrayList<SearchResult> streets = MapDataSource.searchAddresses(context, dir, "kiev", AddressLevel.Street, ListMode.First50, "default", cities.get(0).id, "");
        assertEquals(3, streets.size());
        // The lowercase "pro" matching a street named "Prorizna..." shows that the prefix match
        // ignores case, and it narrows the city's three streets to one.
        ArrayList<SearchResult> prefix = MapDataSource.searchAddresses(context, dir, "kiev", AddressLevel.Street, ListMode.ByOneLetter, "default", cities.get(0).id, "pro");
        assertEquals(1, prefix.size());
        assertTrue(prefix.get(0).name.startsWith("Prorizna"));
        ArrayList<SearchResult> houses = MapDataSource.searchAddresses(context, dir, "kiev", AddressLevel.House, ListMode.First50, "default", prefix.get(0).id, "");
        assertEquals(3, houses.size());
        // findTopCities takes no query, and it must still put the same city first.
        assertEquals("Kyiv", MapDataSource.findTopCities(dir, "kiev", "default").get(0).name);
    }

    @Test
    public void listsPoiKindsAndTheirPoisWithDistance() {
        ArrayList<Item> types = MapDataSource.loadPoiTypes(dir, "kiev", "en");
        assertEquals(2, types.size());
        assertEquals("poi_cafe", types.get(0).value);
        // The two numbers after dir are the point that distances are measured from, and rank
        // selects the first POI type. The four zeros at the end are passed as they stand.
        ArrayList<SearchResult> cafes = MapDataSource.loadPoisByType(dir, 50.4485, 30.5231, "kiev", "en", types.get(0).rank, 0, 0, 0, 0);
        assertEquals(3, cafes.size());
        SearchResult nearest = cafes.get(0);
        // The order of cafes is not relied on; the nearest one is found by scanning for the
        // smallest distance.
        for (SearchResult cafe : cafes) if (cafe.distance < nearest.distance) nearest = cafe;
        assertEquals("Cafe Horodetskyi (Cafe)", nearest.name);
        assertTrue(nearest.distance < 5);
    }

    @Test
    public void opensTheMapAndRoutesBetweenTwoStreets() {
        MapFile map = new MapFile(new File(dir, "kiev.map"));
        // The map's bounding box must contain a point inside the region, and close releases the
        // file.
        assertTrue(map.boundingBox().contains(new LatLong(50.4479, 30.5215)));
        map.close();

        // CH is off here, as it is in GraphImport, which stores no CH data.
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.setCHEnabled(false);
        // load reads an existing graph folder without importing anything, and returns false when
        // there is none.
        assertTrue(hopper.load(new File(dir, "graph").getAbsolutePath()));
        // DIJKSTRA_BI needs no CH preparation. The two points lie on different streets.
        GHRequest request = new GHRequest(50.4485, 30.52025, 50.4482, 30.5228).setAlgorithm(Parameters.Algorithms.DIJKSTRA_BI);
        request.setVehicle("foot");
        request.setLocale(Locale.ENGLISH);
        GHResponse response = hopper.route(request);
        assertFalse(response.hasErrors());
        // A walk of more than 300 m between the two points shows that the router found a path
        // along the streets and did not fail.
        assertTrue(response.getBest().getDistance() > 300);
    }
}
