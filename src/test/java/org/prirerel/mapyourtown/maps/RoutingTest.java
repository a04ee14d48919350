/*
 * Checks routing on the map screen with the bundled graph: two long presses set start and end, or
 * one when a fix inside the map supplies the start, and the test waits for background routing to
 * set routeLine or raise a toast. It covers the route line, turn markers, the length toast, the
 * disclaimer and its skip box, pairs with no route, and a graph whose files were deleted before
 * loading.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.prirerel.mapyourtown.maps.MapScreen.*;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import app.geosearch.MapDataTest;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import resources.ResourceHelper;

/** Routing on the map screen with the bundled GraphHopper graph. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * Tears down the screen after each test so the next one starts afresh.
     */
    @After
    public void destroyTheScreen() throws Exception {
        destroy();
    }

    private static ImprovedMapFragment startWithGraph() throws Exception {
        return awaitGraph(start());
    }

    /**
     * Routing needs the loaded graph, so this waits on the private graphReady flag, read by
     * reflection.
     */
    private static ImprovedMapFragment awaitGraph(ImprovedMapFragment f) throws Exception {
        await(() -> ReflectionHelpers.<Boolean>getField(f, "graphReady"));
        return f;
    }

    @Test
    public void routesBetweenTwoStreetsAndToastsTheDistance() throws Exception {
        ImprovedMapFragment f = startWithGraph();
        longPress(f, 50.44850, 30.52025, 0);   // Prorizna 4
        longPress(f, 50.44820, 30.52280, 0);   // Horodetskoho 3
        // The route is computed in the background, so the test waits for routeLine before looking
        // at it.
        await(() -> f.routeLine != null);
        assertTrue(f.layerManagers.get(0).getLayers().contains(f.routeLine));
        assertTrue(f.routeLine.getLatLongs().size() > 2);
        assertFalse(f.turnMarkers.isEmpty());
        // These two addresses give a 0.513 km route.
        assertEquals("Route length: 0.513 km", ShadowToast.getTextOfLatestToast());
        // The first route shows the disclaimer; its box turns it off for later routes.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) disclaimer.findViewById(ResourceHelper.getId("skip"))).setChecked(true);
        // Ticking skip stores dont_warning_routingmessage as false; the read defaults to true, so
        // false proves the value was written.
        press(disclaimer, AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getBoolean("dont_warning_routingmessage", true));
        // Tapping a turn marker shows its instruction bubble.
        Marker turn = f.turnMarkers.get(1);
        // onTap returning true means the marker took the tap and put tapMarker on the map.
        assertTrue(turn.onTap(turn.getLatLong(), new Point(100, 100), new Point(100, 100)));
        assertTrue(f.layerManagers.get(0).getLayers().contains(f.tapMarker));
    }

    @Test
    public void withAFixInsideTheMapOneLongPressRoutesFromThere() throws Exception {
        // The fix at Prorizna 4 becomes the start, so one long press to Horodetskoho 3 yields the
        // same 0.513 km route.
        ImprovedMapFragment f = awaitGraph(startWithFix(50.44850, 30.52025));   // at Prorizna 4
        longPress(f, 50.44820, 30.52280, 0);   // route to Horodetskoho 3
        await(() -> f.routeLine != null);
        assertEquals("Route length: 0.513 km", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPairWithoutRouteEndsInTheFailureToast() throws Exception {
        ImprovedMapFragment f = startWithGraph();
        // The isolated service road (no connection), then a point inside the map but off the graph
        // (GraphHopper answers with no path at all).
        for (double[] end : new double[][] {{50.44400, 30.52275}, {50.4515, 30.5145}}) {
            // Reset so each pass waits for its own toast, not the one left by the pass before.
            ShadowToast.reset();
            // Same start on every pass; only the end changes.
            longPress(f, 50.44850, 30.52025, 0);
            longPress(f, end[0], end[1], 0);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("No route found between these points", ShadowToast.getTextOfLatestToast());
            // Neither failure leaves a route line behind.
            assertNull(f.routeLine);
        }
    }

    @Test
    public void aGraphThatFailsToLoadLeavesRoutingRefused() throws Exception {
        MapDataTest.freshSettings();
        // copyMaps returns the folder holding the copied maps; emptying its graph folder makes the
        // load fail.
        File graph = new File(MapDataTest.copyMaps(RuntimeEnvironment.getApplication()), "graph");
        for (File part : graph.listFiles()) part.delete();
        // open() is used instead of start(), and graphReady is never awaited because it never
        // becomes true here.
        ImprovedMapFragment f = open();
        // Gives the failing background load 40 rounds of idling plus 50 ms of real time, about two
        // seconds.
        for (int i = 0; i < 40; i++) {   // the load fails in the background
            idle();
            Thread.sleep(50);
        }
        longPress(f, 50.44850, 30.52025, 0);
        longPress(f, 50.44820, 30.52280, 0);
        // Without a loaded graph, the long presses only get the still-loading toast and no route.
        assertEquals("Loading graph. Preparation still in progress...", ShadowToast.getTextOfLatestToast());
    }
}
