/*
 * Drives the settings screen through Robolectric the way a user would: it opens the screen from
 * Import, taps entries by finding their row in the preference ListView, answers the dialogs they
 * open, then checks stored shared preferences, the Pictures folder, the engine quality and the
 * activities started. The helpers click, press and choose each idle the main looper after acting.
 * That way listeners and dialog dismissals have run before the next assertion reads their effect.
 * The reset test seeds old values and an older stored version first, then checks the defaults both
 * right after the confirm and after the screen reloads.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** Settings screen (job 9): opened from Import, each entry stores its choice and acts on it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set fresh in setUp for every test; preference reads and permission grants go through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so screens that check storage permission find it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Clicks the entry with this key in the settings list, as a tap would. */
    private static void click(MyPreferenceActivity act, String key) {
        // Rows are matched by identity against the adapter items, since a PreferenceActivity list
        // holds the Preference objects themselves.
        Preference pref = act.findPreference(key);
        ListView list = act.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                // The view argument is null; the click goes through the list's item-click handling
                // with both position and id equal to i.
                list.performItemClick(null, i, i);
                // Idling lets the dialog or activity start caused by the click exist before the
                // caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no adapter item is that Preference, which includes findPreference returning
        // null when no item is null.
        throw new AssertionError("no entry " + key);
    }

    /** Presses a button of the open dialog and lets it close. */
    private static void press(int button) {
        // Always acts on the most recent AlertDialog, which is the one the last click opened.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the open list dialog and lets it close. */
    private static void choose(int item) {
        // The index counts entries in the dialog's list from 0, so the numbers passed in follow
        // the order of the entry's choices.
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String pref(String key) {
        // Null when the key was never written, so a step that stored nothing fails its equality
        // check.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    @Test
    public void settingsScreenStoresEachChoiceAndActsOnIt() {
        // The Import button is checked by the intent it starts, and the settings activity is then
        // built from that same intent, so any extras Import sets reach it.
        Import imp = Robolectric.buildActivity(Import.class).setup().get();
        imp.findViewById(R.id.import_settings).performClick();
        Intent next = shadowOf(imp).getNextStartedActivity();
        assertEquals(MyPreferenceActivity.class.getName(), next.getComponent().getClassName());
        MyPreferenceActivity act = Robolectric.buildActivity(MyPreferenceActivity.class, next).setup().get();

        // version line from the manifest
        assertTrue(act.findPreference("pref_app_version").getTitle().toString().startsWith("Version 1.0.10 "));

        // a new album name creates its folder in Pictures
        click(act, "pref_album_name");
        ((EditTextPreference) act.findPreference("pref_album_name")).getEditText().setText("Holiday");
        // The positive button stores the typed text; the idle in press lets the change handling
        // create the folder before the checks below.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Holiday", pref("pref_album_name"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holiday").isDirectory());

        // output type PNG is what Export reads
        click(act, "pref_image_output_type");
        // Index 1 stores the string "1"; AppUtils reads it with "0" as the default, so an unstored
        // choice would fail here.
        choose(1);
        assertEquals("1", AppUtils.getStringPreference(app, "pref_image_output_type", "0"));

        // HDR quality reaches the engine
        click(act, "pref_hdr_engine_quality");
        // Index 2 must reach the engine as the int 2, read back through ShadowImageLib.hdrQuality.
        choose(2);
        assertEquals(2, ShadowImageLib.hdrQuality);

        // landscape layout: either choice is stored
        String landscapeKey = act.getString(R.string.pref_key_landscape_layout);
        // Each layout choice is made with a radio button inside the dialog's own view and then
        // confirmed; the alternative button must store SmartHDR.originalLayoutFlag and the
        // original button SmartHDR.defaultLayoutPref, so both directions are covered.
        click(act, landscapeKey);
        dialog().findViewById(R.id.radio_btn_alternative).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SmartHDR.originalLayoutFlag, pref(landscapeKey));
        click(act, landscapeKey);
        dialog().findViewById(R.id.radio_btn_original).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SmartHDR.defaultLayoutPref, pref(landscapeKey));

        // consent form: a choice of ads is stored, the ad-free choice opens product page 0
        click(act, "pref_ads_gdpr");
        // Item 1 of the consent list is the non-personalized ads choice; item 2 is the ad-free
        // one.
        choose(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        // getNextStartedActivity removes what it returns, so null proves this choice started
        // nothing and the next read sees only what item 2 starts.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        click(act, "pref_ads_gdpr");
        choose(2);
        next = shadowOf(act).getNextStartedActivity();
        assertEquals(ProductPageActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of passing as page 0.
        assertEquals(0, next.getIntExtra("product_page", -1));

        // privacy policy with the OK button only
        click(act, "pref_privacy");
        next = shadowOf(act).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so only an extra set to false passes.
        assertFalse(next.getBooleanExtra("show_buttons", true));
    }

    @Test
    public void resetBringsDefaultsBackAndRewritesStoredVersion() {
        // Seeds values that differ from the defaults and a stored version of 0.9 with code 3, so
        // the reset has something to overwrite.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_album_name", "Old").putString("pref_image_output_type", "1")
                .putInt("app_version_major", 0).putInt("app_version_minor", 9).putInt("app_version_code", 3).commit();
        // Built directly, without Import, since only the reset entry is used here.
        MyPreferenceActivity act = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();

        click(act, "pref_reset_settings");
        // The negative button cancels, so the seeded album name must survive.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Old", pref("pref_album_name"));

        click(act, "pref_reset_settings");
        press(DialogInterface.BUTTON_POSITIVE);
        // the defaults are stored before the screen reloads
        assertEquals(app.getString(R.string.default_album_name), pref("pref_album_name"));
        // The reload comes later on the looper; 100 ms of looper time lets it run, and the
        // defaults must still be there afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.default_album_name), pref("pref_album_name"));
        // "0" is the default output type and replaces the seeded "1".
        assertEquals("0", pref("pref_image_output_type"));
        // The reset also stores the installed version in place of the seeded 0.9.
        AppVersion saved = AppVersionUtils.loadSavedVersion(app);
        assertEquals("1.0.10", AppVersionUtils.formatVersion(saved));
    }
}
