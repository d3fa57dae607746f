/*
 * The kind of ad placement an AdUnit describes; new units start as ADUT_UNKNOWN.
 */
package com.garveno.smarthdr;

enum AdUnitType {
	ADUT_UNKNOWN,
	ADUT_BANNER,
	ADUT_INTERSTITIAL
}
