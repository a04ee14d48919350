/*
 * Each key matches an encoder name given to EncodingManager when the graph is imported
 * ("car,bike,foot").
 */
package routing;

/**
 * The GraphHopper vehicles a route can be made for. Each profile holds the vehicle's encoder name
 * in the graph.
 */
public enum VehicleProfile {
    CAR("car"),
    BIKE("bike"),
    FOOT("foot");

    public final String key;

    VehicleProfile(String key) {
        this.key = key;
    }
}
