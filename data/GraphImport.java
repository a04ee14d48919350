/*
 * Imports an OSM extract into a GraphHopper graph folder and prints its node and edge counts. The
 * anonymous subclass overrides only the creation of the location index, so that index also uses
 * 4096-byte segments, matching the graph.dataaccess.segment_size given to init. importOrLoad then
 * builds the graph into args[1], or loads it if a graph is already there. close releases the
 * storage afterwards.
 */
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.storage.Directory;
import com.graphhopper.storage.index.LocationIndex;
import com.graphhopper.storage.index.LocationIndexTree;
import com.graphhopper.util.CmdArgs;

/** Builds the routing graph folder with com.graphhopper:graphhopper-reader-osm:0.12.0:
 *  java GraphImport data/kiev.osm src/main/assets/maps/graph
 *  4 KB storage segments instead of the default 1 MB keep the tiny sample graph small;
 *  GraphHopper reads the segment size back from each file's header when loading. */
public class GraphImport {
    /**
     * args[0] is the OSM file and args[1] the output folder. With fewer than two arguments, main
     * throws ArrayIndexOutOfBoundsException before anything is built.
     */
    public static void main(String[] args) {
        GraphHopper hopper = new GraphHopperOSM() {
            @Override protected LocationIndex createLocationIndex(Directory dir) {
                // setSegmentSize is called before prepareIndex, so the index is built with the
                // small segments.
                LocationIndexTree index = new LocationIndexTree(getGraphHopperStorage(), dir);
                index.setSegmentSize(4096);
                index.prepareIndex();
                return index;
            }
        }.init(new CmdArgs().put("datareader.file", args[0]).put("graph.dataaccess.segment_size", 4096))
                .setDataReaderFile(args[0])
                .setGraphHopperLocation(args[1])
                .setEncodingManager(EncodingManager.create("car,bike,foot"))
                .setCHEnabled(false)          // the app routes with DIJKSTRA_BI, no CH
                .setMinNetworkSize(0, 0);     // keep small islands (the sample has an isolated road)
        hopper.importOrLoad();
        System.out.println("nodes=" + hopper.getGraphHopperStorage().getNodes()
                + " edges=" + hopper.getGraphHopperStorage().getAllEdges().length());
        hopper.close();
    }
}
