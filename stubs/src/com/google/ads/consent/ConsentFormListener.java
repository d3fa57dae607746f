// Stand-in for the Google consent SDK (com.google.ads.consent, not served): told what the user chose in the form.
package com.google.ads.consent;

/**
 * Has only the closed callback, which is abstract here.
 */
public abstract class ConsentFormListener {
    public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);
}
