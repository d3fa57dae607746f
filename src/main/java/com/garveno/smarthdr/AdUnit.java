/*
 * Per-unit ad settings read by the providers: the name used as the registry key, the network unit
 * id, how often to show, and the minimum gaps between shows and between load retries.
 */
package com.garveno.smarthdr;

class AdUnit {
	/*
	 * Attributi dell'oggetto.
	 */
	public String name;
	public String adUnitId;
	public int showEvery;
	public long showDelay;
	public long retryDelay;
	public long counter;
	AdUnitType type;

	public AdUnit() {
		/*
		 * Imposto i valori iniziali degli attributi dell'oggetto.
		 */
		name = "";
		adUnitId = "";
		showEvery = 5;
		// The defaults show an ad on every fifth eligible request, at least five minutes apart,
		// and retry failed loads after one minute.
		showDelay = AppUtils.minutesToMillis(5);
		retryDelay = AppUtils.minutesToMillis(1);
		counter = 0;
		type = AdUnitType.ADUT_UNKNOWN;
	}

	/*
	 * Restituisco una copia dell'oggetto.
	 */
	public AdUnit copy() {
		AdUnit newConfig;
		
		newConfig = new AdUnit();
		// The copy carries every field, including counter and type; AdProviderBase copies each
		// unit when it registers it.
		newConfig.name = new String(name);
		newConfig.adUnitId = new String(adUnitId);
		newConfig.showEvery = showEvery;
		newConfig.showDelay = showDelay;
		newConfig.type = type;
		newConfig.counter = counter;
		newConfig.retryDelay = retryDelay;

		return newConfig;
	}
}
