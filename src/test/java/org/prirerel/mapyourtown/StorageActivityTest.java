package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

import app.geosearch.MapDataTest;
import app.geosearch.OfflineMapSettings;

/** Settings → storage: the volumes of getExternalFilesDirs, moving the maps there, the answers. */
@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String volumeMaps;

    @Before
    public void setUp() throws Exception {
        MapDataTest.copyMaps(app);
        forgetSettings();
        String volume = app.getExternalFilesDirs("")[0].getPath();
        volumeMaps = volume.substring(0, volume.indexOf("/Android/data")) + "/Android/data/" + app.getPackageName() + "/";
    }

    /** A new process: the settings are read again from the preferences. */
    static void forgetSettings() throws Exception {
        Field instance = OfflineMapSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens settings, taps "storage" and taps the first volume. */
    private StorageActivity pickVolume() {
        QuickPrefsActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        prefs.getListView().performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, started).setup().get();
        storage.listView.getWrappedList().performItemClick(null, 0, 0);
        return storage;
    }

    @Test
    public void movesTheMapsToTheOtherVolumeAndKeepsThemThere() throws Exception {
        StorageActivity storage = pickVolume();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(app.getResources().getIdentifier("storage_move_file", "string", app.getPackageName())),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        for (int i = 0; i < 200 && !storage.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(storage.isFinishing());
        assertTrue(new File(volumeMaps, "kiev.map").exists());
        assertTrue(new File(volumeMaps, "kiev.smdb").exists());
        assertTrue(new File(volumeMaps, "graph/properties").exists());
        assertFalse(new File(app.getFilesDir(), "kiev.map").exists());

        forgetSettings();
        assertEquals(volumeMaps, OfflineMapSettings.getInstance(app).downloadPath);
    }

    @Test
    public void theVolumeThatHoldsTheMapsIsAlreadySet() throws Exception {
        app.getSharedPreferences("MYTOWNOFFLINEMAP", 0).edit().putString("downloadPatch", volumeMaps).commit();
        pickVolume();
        assertEquals(app.getString(app.getResources().getIdentifier("storage_already_set", "string", app.getPackageName())),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
