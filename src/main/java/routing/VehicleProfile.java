package routing;

/**
 * The GraphHopper vehicles a route can be made for. Each profile holds the vehicle's encoder name
 * in the graph; ImprovedMapFragment reads it as key and MainActivity as profileName.
 */
public enum VehicleProfile {
    CAR("car"),
    BIKE("bike"),
    FOOT("foot");

    public final String key;
    public final String profileName;

    VehicleProfile(String key) {
        this.key = key;
        this.profileName = key;
    }
}
