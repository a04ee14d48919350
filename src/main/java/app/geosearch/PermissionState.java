/*
 * An immutable pair of permission flags, fixed when it is built. allGranted is true only when both
 * storage and location are true.
 */
package app.geosearch;

/** Whether storage and location permissions are granted. */
public final class PermissionState {
  private final boolean storage;
  private final boolean location;

  public PermissionState(boolean storage, boolean location) {
    this.storage = storage;
    this.location = location;
  }

  public boolean hasStorage() {
    return storage;
  }

  public boolean hasLocation() {
    return location;
  }

  public boolean allGranted() {
    return storage && location;
  }
}
