/*
 * Static helpers that turn Android permission checks into a PermissionState holding two flags,
 * storage and location. checkPermissions asks the context about write-storage and both location
 * permissions, and parseResults reads the arrays returned after a permission request. Both build
 * the same permission-to-granted map and pass it to toPermissionState. Location counts as held
 * when either coarse or fine location is granted.
 */
package app.geosearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

public final class PermissionHelper {
  private static final String[] requiredPermissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
  };

  private static final String[] storagePermissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
  };

  private static final String[] locationPermissions = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
  };

  private static PermissionState checkPermissions(Context context) {
    final Map<String, Boolean> result = new HashMap<>();
    for (final String permission : requiredPermissions) {
      // Before API level M, permissions are granted at install time, so each one is counted as
      // held without asking the context.
      result.put(permission, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
          context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    return toPermissionState(result);
  }

  public static PermissionState parseResults(String[] permissions, int[] grantResults) {
    final Map<String, Boolean> result = new HashMap<>();
    // grantResults must have at least as many entries as permissions. A permission missing from
    // the arrays counts as not granted.
    for (int i = 0; i < permissions.length; i++) {
      result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
    }

    return toPermissionState(result);
  }

  private static PermissionState toPermissionState(final Map<String, Boolean> result) {
    // containsKey is checked before unboxing, so a permission absent from the map gives false
    // instead of a NullPointerException.
    final boolean hasStorage = result.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    final boolean hasLocation = (result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)
        && result.get(Manifest.permission.ACCESS_COARSE_LOCATION))
        || (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)
        && result.get(Manifest.permission.ACCESS_FINE_LOCATION));

    return new PermissionState(hasStorage, hasLocation);
  }

  public static boolean hasStoragePermission(Context context) {
    return checkPermissions(context).hasStorage();
  }

  public static boolean hasLocationPermission(Context context) {
      return checkPermissions(context).hasLocation();
  }

  /**
   * Asks only for location. The arrays the activity receives in onRequestPermissionsResult for
   * this requestCode can be passed to parseResults.
   */
  public static void requestLocationPermission(Activity activity, int requestCode) {
      ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
  }
}
