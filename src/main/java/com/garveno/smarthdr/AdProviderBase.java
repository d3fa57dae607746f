/*
 * Holds the unit registry and the pacing rules shared by ad providers. Each unit is copied into a
 * PendingRequest keyed by unit name and passed to the subclass's loadInterstitial.
 * isInterstitialAllowed blocks ads until the session reaches adsStartTime, and on every call it
 * recomputes extraTime, the extra wait that subclasses add to showDelay. clearAds passes each
 * entry to releaseAd before removing it.
 */
package com.garveno.smarthdr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AdProviderBase implements AdProvider {
	AdConfig config;
	long extraTime;
	/**
	 * Keyed by AdUnit.name, so the unit name, not adUnitId, is what callers pass to look up a
	 * unit.
	 */
	protected Map<String, PendingRequest> ads;

	AdProviderBase(AdConfig config) {
		ads = new HashMap<String, PendingRequest>();
		// The provider works on its own copy, so later edits to the caller's AdConfig have no
		// effect here.
		this.config = config.copy();
		extraTime = 0L;
	}

	private boolean registerAd(PendingRequest request) {
		AdUnit unit;
		
		unit = request.unit;
		// When two units share a name, the first one registered wins; later ones are skipped
		// without loadInterstitial being called.
		if (ads.containsKey(unit.name))
			return false;
		else {
			ads.put(unit.name, request);
			
			return true;
		}
	}

	private PendingRequest removeAd(String id){
		return ads.remove(id);
	}

	public void loadUnits(ArrayList<AdUnit> units) {
		for (int i = 0; i < units.size(); ++i) {
			AdUnit unit;
			PendingRequest request;
			
			unit = units.get(i);
			request = new PendingRequest();
			request.unit = unit.copy();
			// Because && short-circuits, loadInterstitial runs only for newly registered units,
			// and a unit whose loader returns false is taken back out of the registry.
			if (registerAd(request) && !loadInterstitial(request)) 
				removeAd(request.unit.name);
		}
	}

	protected abstract boolean loadInterstitial(PendingRequest request);

	protected PendingRequest getAd(String id) {
		return ads.get(id);
	}

	protected abstract void releaseAd(PendingRequest request);

	protected boolean isInterstitialAllowed(String interstitialName) {
		double t, dt;
		long dTime, tTime;

		tTime = getApp().getTotalSessionTime();
		dTime = tTime - config.adsStartTime;
		if (dTime < 0)
			dTime = 0;
		// t is the fraction of the ramp-down period elapsed since ads were allowed, capped at 1.
		if (dTime <= config.extraDelta)
			t = dTime / (double)config.extraDelta;
		else
			t = 1.0;
		// The extra time falls from maxExtraTime, when ads first become allowed, to 0 once
		// extraDelta has passed, following 1 minus t raised to this power. For example, at t = 0.5
		// the power is about 0.138, so dt is about 0.862, and a maxExtraTime of 120000 gives about
		// 103000 ms.
		dt = 1.0 - Math.pow(t, 2.857142857142857);
		extraTime = (long)(dt * config.maxExtraTime);
		AppLogger.logInfo("ADProviderBase.ProcessInterstitial()", "ad provider " + getProviderName() + " interstitial " + interstitialName + " tot_session_time " + tTime + " ads_start_time " + config.adsStartTime + " ads_extra_delta " + config.extraDelta + " delta_t " + dTime + " t " + dt + " extra_time " + extraTime);
		// This gate uses the raw session time. Before adsStartTime, dTime was clamped to 0, so
		// extraTime is the full maxExtraTime while ads are still blocked.
		if (tTime < config.adsStartTime) {
			AppLogger.logInfo("ADProviderBase.ProcessInterstitial()", "ad provider " + getProviderName() + " interstitial " + interstitialName + " - non ancora visualizzbile");
			
			return false;
		}
		else {
			AppLogger.logInfo("ADProviderBase.ProcessInterstitial()", "ad provider " + getProviderName() + " interstitial " + interstitialName + " - visualizzabile");
			
			return true;
		}
	}

	protected void clearAds() {
		Iterator<Map.Entry<String, PendingRequest>> it;

		// Removing entries through the iterator lets the map be emptied during the loop without a
		// ConcurrentModificationException.
		it = ads.entrySet().iterator();
		while (it.hasNext()) {
			releaseAd(it.next().getValue());
			it.remove();
		}
	}

	SmartHDR getApp() {
		return config.app;
	}

	long getExtraTime() {
		return extraTime;
	}
}
