// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter: only its class is used, as the
// key of a request's network extras.
package com.google.ads.mediation.admob;

/**
 * An empty class, unlike the SDK adapter.
 */
public class AdMobAdapter {
}
