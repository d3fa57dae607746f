/*
 * Checks that the setup screen unpacks the bundled data set into the app's data folder, records
 * the installed version in preferences, and skips or redoes the unpacking depending on whether the
 * stored version code matches. runSetup is shared with SmartHDRTest, which needs the data set in
 * place before SmartHDR starts.
 */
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

    /** Starts the setup screen and waits until it closes: the setup itself runs on a worker thread. */
    static SmartHDRSetupActivity runSetup() throws InterruptedException {
        SmartHDRSetupActivity activity = Robolectric.buildActivity(SmartHDRSetupActivity.class).setup().get();
        // Moves the main looper's clock on by a second first, so main-thread steps posted with a
        // delay become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Setup works on a worker thread, so one idle is not enough: this sleeps 10 ms and idles
        // again until the activity finishes, giving up after 1000 rounds, about ten seconds, and
        // returns the activity either way so callers assert on isFinishing.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void setupUnpacksTheDataSetOncePerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder name comes from a string resource, so the path follows the build's resources.
        File dataDir = new File(app.getFilesDir(), app.getString(R.string.data_folder));

        SmartHDRSetupActivity first = runSetup();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        String[] unpacked = dataDir.list();
        assertTrue(unpacked.length > 0);
        // Only the contents remain: the archive itself is gone after unpacking.
        assertFalse(new File(dataDir, "smarthdr_data.zip").exists());
        AppVersion installed = AppVersionUtils.readInstalledVersion(app);
        AppVersion saved = AppVersionUtils.loadSavedVersion(app);
        assertEquals(AppVersionUtils.formatVersion(installed), AppVersionUtils.formatVersion(saved));

        // same version: nothing is unpacked again and the screen closes with success
        File marker = new File(dataDir, "marker");
        // A file setup never makes: if it survives the next run, nothing was cleared or unpacked
        // again.
        assertTrue(marker.createNewFile());
        SmartHDRSetupActivity again = runSetup();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(marker.exists());

        // data set of an older version: it is replaced
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_version_code", installed.versionCode - 1).commit();
        SmartHDRSetupActivity update = runSetup();
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // The marker is gone and the file count equals the first run's, so the folder was cleared
        // and refilled rather than merged.
        assertFalse(marker.exists());
        assertEquals(unpacked.length, dataDir.list().length);
        assertEquals(installed.versionCode, AppVersionUtils.loadSavedVersion(app).versionCode);
    }
}
