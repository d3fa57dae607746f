// Stand-in for the Google consent SDK (com.google.ads.consent, not served): the consent form is a plain
// dialog listing personalised ads, non-personalised ads and (if asked for) the ad-free option; a choice
// of ads is stored in ConsentInformation and the listener is told what was chosen.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

/**
 * Shows a plain list dialog instead of the SDK's web form, and show() needs no load() first.
 * Picking either ads item stores that status; the third item only reports ad-free to the listener.
 */
public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        String[] items = builder.adFree
                ? new String[]{"Personalised ads", "Non-personalised ads", "Ad-free version"}
                : new String[]{"Personalised ads", "Non-personalised ads"};
        new AlertDialog.Builder(builder.context)
                .setTitle("Ads consent - privacy policy: " + builder.privacyUrl)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentInformation info = ConsentInformation.getInstance(builder.context);
                        if (which < 2) {
                            info.setConsentStatus(which == 0 ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                        }
                        if (builder.listener != null) {
                            builder.listener.onConsentFormClosed(info.getConsentStatus(), which == 2);
                        }
                    }
                })
                .show();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
