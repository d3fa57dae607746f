/*
 * Tests the ordering rule of AppVersion.isNewerThan. Major decides first, then minor, then
 * versionCode, and versionCode counts only when the boolean argument is true.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** isNewerThan decides whether the data set is installed again. */
public class AppVersionTest {

    /**
     * Fills only the three compared fields of a fresh AppVersion.
     */
    private static AppVersion version(int major, int minor, int versionCode) {
        AppVersion v = new AppVersion();
        v.major = major;
        v.minor = minor;
        v.versionCode = versionCode;
        return v;
    }

    @Test
    public void majorThenMinorThenVersionCodeDecide() {
        assertTrue(version(2, 0, 1).isNewerThan(version(1, 9, 50), true));
        assertFalse(version(1, 9, 50).isNewerThan(version(2, 0, 1), true));
        assertTrue(version(1, 3, 1).isNewerThan(version(1, 2, 9), true));
        // Same major and minor, so versionCode decides: 10 > 9.
        assertTrue(version(1, 2, 10).isNewerThan(version(1, 2, 9), true));
        // With the flag false, a higher versionCode alone does not make a version newer.
        assertFalse(version(1, 2, 10).isNewerThan(version(1, 2, 9), false));
        // Equal versions are not newer.
        assertFalse(version(1, 2, 9).isNewerThan(version(1, 2, 9), true));
        // nothing installed yet: the saved version is -1 in each part
        assertTrue(version(1, 0, 10).isNewerThan(new AppVersion(), true));
    }
}
