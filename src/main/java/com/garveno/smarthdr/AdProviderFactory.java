/*
 * Maps a provider name to an implementation; only ADPN_ADMOB builds one, and every other name
 * returns null, so callers must check.
 */
package com.garveno.smarthdr;

class AdProviderFactory {
	public static AdProviderBase createProvider(AdProviderName providerName, AdConfig config) {
		switch (providerName) {
		case ADPN_ADMOB:
			return new AdMobProvider(config);
		default:
			return null;
		}
	}
}
