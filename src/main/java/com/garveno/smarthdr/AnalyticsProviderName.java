/*
 * Analytics backends accepted by AnalyticsProviderFactory; both map to the same tracker type
 * there.
 */
package com.garveno.smarthdr;

enum AnalyticsProviderName {
	APN_DEFAULTANALYTICS,
	APN_FLURRYANALYTICS
}
