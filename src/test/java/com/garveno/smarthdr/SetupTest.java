package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private SmartHDRSetupActivity runSetup() {
        SmartHDRSetupActivity activity = Robolectric.buildActivity(SmartHDRSetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return activity;
    }

    @Test
    public void setupUnpacksTheDataSetOncePerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dataDir = new File(app.getFilesDir(), app.getString(R.string.data_folder));

        SmartHDRSetupActivity first = runSetup();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        String[] unpacked = dataDir.list();
        assertTrue(unpacked.length > 0);
        assertFalse(new File(dataDir, "smarthdr_data.zip").exists());
        AppVersion installed = AppVersionUtils.readInstalledVersion(app);
        AppVersion saved = AppVersionUtils.loadSavedVersion(app);
        assertEquals(AppVersionUtils.formatVersion(installed), AppVersionUtils.formatVersion(saved));

        // same version: nothing is unpacked again and the screen sets no result
        File marker = new File(dataDir, "marker");
        assertTrue(marker.createNewFile());
        SmartHDRSetupActivity again = runSetup();
        assertFalse(again.isFinishing());
        assertTrue(marker.exists());

        // data set of an older version: it is replaced
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_version_code", installed.versionCode - 1).commit();
        SmartHDRSetupActivity update = runSetup();
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertFalse(marker.exists());
        assertEquals(unpacked.length, dataDir.list().length);
        assertEquals(installed.versionCode, AppVersionUtils.loadSavedVersion(app).versionCode);
    }
}
