/*
 * Decides whether to present the ad consent form and builds it with the consent SDK's builder,
 * passing the privacy policy address and the listener through unchanged.
 */
package com.garveno.smarthdr;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.URL;
import java.util.Arrays;

/**
 * Shows the ads consent form. The consent SDK stores the chosen status in ConsentInformation and
 * tells the listener what was chosen.
 */
class ConsentManager {
    private final Activity activity;

    ConsentManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param onlyIfUnknown  show the form only while no consent has been stored yet
     * @param withAdFreeOption offer the ad-free version as a third choice
     */
    void requestConsent(boolean onlyIfUnknown, boolean withAdFreeOption, String[] publisherIds, URL privacyUrl, ConsentFormListener listener) {
        // Read once, so the log line and the early return both see the same stored status.
        ConsentStatus status = ConsentInformation.getInstance(activity).getConsentStatus();
        AppLogger.logInfo("ConsentManager.requestConsent()", "publishers " + Arrays.toString(publisherIds) + " status " + status);
        // With onlyIfUnknown false the form is shown on every call, even when a choice is already
        // stored.
        if (onlyIfUnknown && status != ConsentStatus.UNKNOWN) {
            return;
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(activity, privacyUrl).withListener(listener);
        // Without this option the form offers only the two ad consent choices.
        if (withAdFreeOption) {
            builder.withAdFreeOption();
        }
        builder.build().show();
    }
}
