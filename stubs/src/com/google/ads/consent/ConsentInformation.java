// Stand-in for the Google consent SDK (com.google.ads.consent, not served): keeps the consent status
// in the app's private preferences; no consent server is asked.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * getInstance makes a new object on each call, unlike the SDK's single instance; the status reads
 * UNKNOWN until it is set.
 */
public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consent_status", status.name()).commit();
    }
}
