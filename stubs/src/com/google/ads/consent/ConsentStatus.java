// Stand-in for the Google consent SDK (com.google.ads.consent, not served): the user's ads consent status.
package com.google.ads.consent;

/**
 * The SDK's three status values.
 */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
