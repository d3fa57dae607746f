/*
 * Settings screen built from the preferences XML resource. While alive it listens to
 * shared-preference changes, creating the album folder when its name changes and pushing the HDR
 * quality level into ImageLib. Two preferences get click handlers: one runs the ads consent flow
 * and can lead to the product page, the other opens the privacy policy without its accept and
 * decline buttons.
 */
package com.garveno.smarthdr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MyPreferenceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Opens ProductPageActivity with "product_page" set to 0; called when the consent form closes
     * with the ad-free choice.
     */
    void openProductPage() {
        Intent i = new Intent();
        i.putExtra("product_page", 0);
        i.setClass(this, ProductPageActivity.class);
        startActivity(i);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //============================================================================================================
        addPreferencesFromResource(R.xml.preferences);
        //============================================================================================================
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onDestroy, so onSharedPreferenceChanged sees every change
        // made while this screen exists.
        sp.registerOnSharedPreferenceChangeListener(this);
        //============================================================================================================
        // maximize the available area
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //============================================================================================================

        //============================================================================================================
        SharedPreferences.Editor prefs_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // commit writes synchronously, so the flag is already false in storage before the screen
        // is shown.
        prefs_editor.putBoolean("restart_preference_activity", false);
        prefs_editor.commit();
        //============================================================================================================

        //============================================================================================================
        Preference gdprPref = findPreference("pref_ads_gdpr");
        // findPreference returns null when the XML has no "pref_ads_gdpr" key, so that key must
        // stay in the resource; the same holds for "pref_privacy" below.
        gdprPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] publisherIds = {getString(R.string.admob_pub_id)};

                URL privacyURL = null;
                try {
                    privacyURL = new URL("http://www.photo-editor.example");
                } catch (MalformedURLException e) {
                    // If the URL cannot be parsed the click is still reported as handled and no
                    // consent form is shown.
                    return true;
                }
                ConsentManager consentManager = new ConsentManager(MyPreferenceActivity.this);
                // The listener opens the product page only when the form reports the ad-free
                // choice; any other outcome does nothing here.
                consentManager.requestConsent(false, true, publisherIds, privacyURL, new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus actionTaken, Boolean userPrefersAdFree) {
                        if (userPrefersAdFree) {
                            openProductPage();
                        }
                    }
                }
                );
                return true;
            }
        });
        //============================================================================================================
        Preference privacyPref = findPreference("pref_privacy");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent();
                i.setClass(MyPreferenceActivity.this, PrivacyActivity.class);
                // show_buttons false makes PrivacyActivity hide accept and decline and show only
                // an OK button that closes it.
                i.putExtra("show_buttons", false);
                startActivity(i);
                return true;
            }
        });
        //============================================================================================================
    }

    @Override
    protected void onDestroy() {
        // Unregistered here, so a closed or re-created screen gets no more preference callbacks.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppLogger.logInfo("MyPreferenceActivity.onSharedPreferenceChanged()", "key " + key);
        if ("pref_album_name".equals(key)) {
            String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + sharedPreferences.getString("pref_album_name", getString(R.string.default_album_name));
            AppLogger.logInfo("MyPreferenceActivity.onSharedPreferenceChanged()", "str " + albumPath);
            // Same album path as Import.getImageDirectory builds; mkdir creates only the last
            // folder and returns false when it already exists or its parent is missing, so the log
            // records both the exists check and the mkdir result.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), sharedPreferences.getString("pref_album_name", getString(R.string.default_album_name)));
            boolean result = f.mkdir();
            AppLogger.logInfo("MyPreferenceActivity.onSharedPreferenceChanged()", "exist + " + f.exists() + " - mkdir " + result);
        }
        if ("pref_hdr_engine_quality".equals(key)) {
            String qualityValue = sharedPreferences.getString("pref_hdr_engine_quality", "1");
            // The preference stores the level as a string with default "1"; a non-numeric string
            // makes Integer.valueOf throw NumberFormatException, and the parsed int goes straight
            // to ImageLib.SetHDREngineQuality.
            int hdr_engine_quality = Integer.valueOf(qualityValue).intValue();

            ImageLib.SetHDREngineQuality(hdr_engine_quality);
            AppLogger.logInfo("MyPreferenceActivity.onSharedPreferenceChanged()", "hdr_engine_quality " + hdr_engine_quality);
        }
    }
}
