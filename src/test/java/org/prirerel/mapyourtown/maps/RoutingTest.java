package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.prirerel.mapyourtown.maps.MapScreen.*;

import app.geosearch.MapDataTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Routing on the map screen with the bundled GraphHopper graph (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private static ImprovedMapFragment startWithGraph() throws Exception {
        ImprovedMapFragment f = start();
        await(() -> ReflectionHelpers.<Boolean>getField(f, "graphReady"));
        return f;
    }

    @Test
    public void routesBetweenTwoStreetsAndToastsTheDistance() throws Exception {
        ImprovedMapFragment f = startWithGraph();
        longPress(f, 50.44850, 30.52025, 0);   // Prorizna 4
        longPress(f, 50.44820, 30.52280, 0);   // Horodetskoho 3
        await(() -> f.routeLine != null);
        assertTrue(f.layerManagers.get(0).getLayers().contains(f.routeLine));
        assertTrue(f.routeLine.getLatLongs().size() > 2);
        assertFalse(f.turnMarkers.isEmpty());
        assertEquals("Route length: 0.513 km", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPairWithoutRouteEndsInTheFailureToast() throws Exception {
        ImprovedMapFragment f = startWithGraph();
        // The isolated service road (no connection), then a point inside the map but off the graph
        // (GraphHopper answers with no path at all).
        for (double[] end : new double[][] {{50.44400, 30.52275}, {50.4515, 30.5145}}) {
            ShadowToast.reset();
            longPress(f, 50.44850, 30.52025, 0);
            longPress(f, end[0], end[1], 0);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("No route found between these points", ShadowToast.getTextOfLatestToast());
            assertNull(f.routeLine);
        }
    }

    @Test
    public void aGraphThatFailsToLoadLeavesRoutingRefused() throws Exception {
        ReflectionHelpers.setStaticField(app.geosearch.OfflineMapSettings.class, "instance", null);
        File graph = new File(MapDataTest.copyMaps(RuntimeEnvironment.getApplication()), "graph");
        for (File part : graph.listFiles()) part.delete();
        ImprovedMapFragment f = open();
        for (int i = 0; i < 40; i++) {   // the load fails in the background
            idle();
            Thread.sleep(50);
        }
        longPress(f, 50.44850, 30.52025, 0);
        longPress(f, 50.44820, 30.52280, 0);
        assertEquals("Loading graph. Preparation still in progress...", ShadowToast.getTextOfLatestToast());
    }
}
