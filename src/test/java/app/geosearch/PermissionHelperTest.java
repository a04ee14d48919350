/*
 * Checks that PermissionHelper.parseResults reads a permission-request result into a
 * PermissionState, where the names and the grant codes come as parallel arrays.
 */
package app.geosearch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;

public class PermissionHelperTest {
    @Test
    public void eitherLocationGrantCountsAndMissingStorageIsDenied() {
        // Coarse is denied but fine is granted, so one grant is enough for location. Storage never
        // appears, so it counts as denied and allGranted fails.
        PermissionState state = PermissionHelper.parseResults(
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(state.hasLocation());
        assertFalse(state.hasStorage());
        assertFalse(state.allGranted());
    }
}
