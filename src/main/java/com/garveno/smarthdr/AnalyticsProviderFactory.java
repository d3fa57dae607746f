/*
 * Turns an analytics provider name into a tracker: both known names yield a NoOpTracker, and any
 * other value yields null.
 */
package com.garveno.smarthdr;

class AnalyticsProviderFactory {
	public static AnalyticsTracker createTracker(AnalyticsProviderName providerName) {
		switch (providerName) {
		case APN_DEFAULTANALYTICS:
			return new NoOpTracker();
		case APN_FLURRYANALYTICS:
			return new NoOpTracker();
		default:
			return null;
		}
	}
}
