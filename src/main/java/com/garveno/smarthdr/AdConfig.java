/*
 * Holds the settings an ad provider is built from: the owning app, the network app id, the session
 * times that shape the extra delay between ads, and optional network extras. AdProviderBase stores
 * a copy, so later changes to the caller's object do not reach a running provider.
 */
package com.garveno.smarthdr;

import android.os.Bundle;

class AdConfig {
	/*
	 * Attributi dell'oggetto.
	 */
	public SmartHDR app;
	public String appId;
	public long adsStartTime;
	public long maxExtraTime;
	public long extraDelta;
	public Bundle extras;

	/*
	 * Crea e restituisce una copia dell'oggetto.
	 */
	AdConfig copy() {
		AdConfig adConfig;
		
		adConfig = new AdConfig();
		adConfig.app = app;
		adConfig.appId = appId;
		adConfig.adsStartTime = adsStartTime;
		adConfig.maxExtraTime = maxExtraTime;
		adConfig.extraDelta = extraDelta;
		// The Bundle is duplicated so the two configs do not share one mutable Bundle; null stays
		// null. The app reference is shared, not copied.
		adConfig.extras = extras != null ? new Bundle(extras) : null;
		
		return adConfig;
	}

	/*
	 * Costruttore.
	 */
	AdConfig() {
		/*
		 * Inizializzo gli attributi dell'oggetto.
		 */
		app = null;
		appId = "";
		adsStartTime = 0;
		maxExtraTime = 0;
		extraDelta = 0;
		extras = null;
	}
}
