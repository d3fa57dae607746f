/*
 * Drives interstitial ads through the Google Mobile Ads SDK for the units that AdProviderBase
 * registers. The base loadUnits calls loadInterstitial for each unit, which creates an
 * InterstitialAd with a listener. That listener reloads the ad after it closes, retries failed
 * loads no sooner than retryDelay, and reports the outcome to any waiting callback.
 * isInterstitialReady and showInterstitial apply the same gates in the same order: the session
 * warm-up, no callback waiting, ad loaded, enough time since the last show, and every showEvery-th
 * eligible request. Only showInterstitial counts attempts. The lifecycle hooks are empty, and
 * destroy empties the registry.
 */
package com.garveno.smarthdr;

import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

class AdMobProvider extends AdProviderBase {
	/**
	 * Decides in buildAdRequest between the test-device request and the consent-based request; it
	 * starts from the build type and setDebugMode can change it later.
	 */
	boolean debugMode;
	boolean pending;
	
	AdMobProvider(AdConfig config) {
		super(config);

		debugMode = BuildConfigUtil.getBuildType() == BuildType.BUILD_TYPE_DEBUG;
		pending = false;

		// The SDK is initialized in the constructor, before loadUnits creates any InterstitialAd.
		MobileAds.initialize(getApp(), config.appId);
	}

	protected AdRequest buildAdRequest() {
		AdRequest request;
		// Consent is read again for every request, so a change in consent status applies from the
		// next load.
		ConsentStatus consentStatus = ConsentInformation.getInstance(getApp()).getConsentStatus();
		
		// In debug mode the listed devices are registered as test devices, and consent status is
		// not consulted.
		if (debugMode)
			request = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("2F91522800CC783D67CA06317EB1D1F5")
				.addTestDevice("453F77696F9C53F6085C295486D7CCDE")
				.addTestDevice("C4EF2A9826E1945C021D50CC8B3B0396")
				.build();
		else
			if (consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.UNKNOWN) {
				// When consent is non-personalized or still unknown, the "npa" extra set to "1"
				// asks AdMob for non-personalized ads; only any other status gets a plain request.
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				
				request = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
			}
			else
				request = new AdRequest.Builder()
					.build();

		return request;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void destroy() {
		// clearAds passes each entry to releaseAd, which does nothing here, and empties the map;
		// afterwards getAd returns null, so ready and show checks return false.
		clearAds();
	}

	@Override
	public String getProviderName() {
		return "admob";
	}

	@Override
	protected void releaseAd(PendingRequest request) {
	}
	
	/**
	 * Turns the SDK's load-failure code into text used only in log lines; any code other than the
	 * four listed gives "unknown".
	 */
	public String describeError(int errorCode) {
		String description;
		
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			description = "internal_error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			description = "invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			description = "network error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			description = "no fill";
			break;
		default:
			description = "unknown";
		}
		
		return description;
	}

	@Override
	public void loadUnits(ArrayList<AdUnit> units) {
		super.loadUnits(units);
	}

	@Override
	public void load() {
		// Starts a fresh load for every registered unit and stamps lastLoadTime, which the retry
		// checks compare against.
		for (PendingRequest request : ads.values()) {
			request.lastLoadTime = System.currentTimeMillis();
			((InterstitialAd)request.ad).loadAd(buildAdRequest());
		}
	}

	@Override
	public void setMuted(boolean muted) {
		MobileAds.setAppMuted(muted);
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	@Override
	protected boolean loadInterstitial(final PendingRequest request) {
		InterstitialAd ad;

		// Each request gets its own InterstitialAd, stored in request.ad so the checks and the
		// listener below reach it through the request.
		ad = new InterstitialAd(getApp());
		request.ad = ad;

		ad.setAdUnitId(request.unit.adUnitId);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				AppLogger.logInfo("ADProviderAdMob.onCreateInterstitial.onAdClosed()", "interstizio " + request.unit.name + " - richiesto nuovo ad al server admob...");
				// Preloads the next ad as soon as this one closes, so it can be ready by the next
				// show, and resets the retry clock.
				request.lastLoadTime = System.currentTimeMillis();
				((InterstitialAd)request.ad).loadAd(buildAdRequest());
				
				// The callback stored by showInterstitial learns that the ad was shown and closed.
				// It is then cleared, because ready and show calls refuse the unit while a
				// callback is set.
				if (request.callback != null) {
					request.callback.onResult(true);
					request.callback = null;
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				long currentTime;

				currentTime = System.currentTimeMillis();
				AppLogger.logInfo("ADProviderAdMob.OnCreateInterstitial().onAdFailedToLoad()", " interstizio " + request.unit.name + " - error code " + describeError(errorCode));
				// A reload starts only once retryDelay has passed since the last load. For
				// example, with retryDelay 60000, a last load at 100000 and a failure at 130000,
				// the test 130000 > 160000 fails. The reload then waits for a ready or show call
				// made after 160000.
				if (currentTime > request.lastLoadTime + request.unit.retryDelay) {
					AppLogger.logInfo("ADProviderAdMob.onCreateInterstitial.onAdFailedToLoad()", "making another request");
					request.lastLoadTime = currentTime;
					((InterstitialAd)request.ad).loadAd(buildAdRequest());
				}
				else
					AppLogger.logInfo("ADProviderAdMob.OnCreateInterstitial().onAdFailedToLoad()", "reloading ad postponed");
				
				// A failed load also releases any waiting callback with false, so the unit does
				// not stay blocked.
				if (request.callback != null) {
					request.callback.onResult(false);
					request.callback = null;
				}
			}

			@Override
			public void onAdLeftApplication() {
				AppLogger.logInfo("ADProviderAdMob.onCreateInterstitial.onAdLeftApplication()", "interstizio " + request.unit.name);
				// Event names carry the unit name; a unit named "main" produces
				// "admob_ad_clicked_main".
				config.app.getAnalytics().trackEvent("admob_ad_clicked_" + request.unit.name);
			}

			@Override
			public void onAdLoaded() {
				AppLogger.logInfo("ADProviderAdMob.OnCreateInterstitial().onAdLoaded()", "interstizio " + request.unit.name);
			}

			@Override
			public void onAdOpened() {
				AppLogger.logInfo("ADProviderAdMob.onCreateInterstitial.onAdOpened()", "interstizio " + request.unit.name);
				config.app.getAnalytics().trackEvent("admob_ad_showed_" + request.unit.name);
			}
		});

		return true;
	}

	@Override
	public boolean isInterstitialReady(String interstitialName) {
		InterstitialAd ad;
		PendingRequest request;

		// The warm-up gate runs first because it also recomputes extraTime, which the time check
		// below uses.
		if (!isInterstitialAllowed(interstitialName))
			return false;

		request = getAd(interstitialName);
		if (request == null) {
			AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "ad nullo per interstizio " + interstitialName);

			return false;
		}
		else
			if (request.callback != null) {
				AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "ad " + interstitialName + " ha un event_listener in attesa");
				
				return false;
			}

		ad = (InterstitialAd)request.ad;
		if (ad.isLoaded()) {
			AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "interstizio " + interstitialName + " - ad caricato");
			// This repeats showInterstitial's time and frequency rule without changing state:
			// attempts + 1 is the count showInterstitial would reach. With showEvery 5 and
			// attempts 4, the ad is reported ready.
			if (System.currentTimeMillis() > request.lastShowTime + request.unit.showDelay + getExtraTime())
				if (request.attempts + 1 >= request.unit.showEvery) {
					AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "interstizio " + interstitialName + " - ad pronto e visualizzabile");
					
					return true;
				}
				else {
					AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "interstizio " + interstitialName + " - caricato ma non visualizzabile");

					return false;
				}
			else {
				AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "interstizio " + interstitialName + " - caricato ma non visualizzabile");

				return false;
			}
		}
		else {
			AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "interstizio " + interstitialName + " - non caricato - isLoading() " + ad.isLoading());
			// An ad that is neither loaded nor loading means the last load failed or was
			// postponed. A new load starts only when retryDelay has passed since lastLoadTime.
			if (!ad.isLoading()) {
				long currentTime;

				currentTime = System.currentTimeMillis();
				if (currentTime > request.lastLoadTime + request.unit.retryDelay) {
					AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "richiesta interstizio");
					request.lastLoadTime = currentTime;
					ad.loadAd(buildAdRequest());
				}
				else
					AppLogger.logInfo("ADProviderAdMob.IsInterstitialReady()", "richiesta interstizio non avviabile");
			}

			return false;
		}
	}

	@Override
	public boolean showInterstitial(String interstitialName, Callback callback) {
		InterstitialAd ad;
		PendingRequest request;

		if (!isInterstitialAllowed(interstitialName)) {
			AppLogger.logInfo("ADProviderAdMob.ShowInterstitial()", "ads bloccati - GetExtraTime() " + getExtraTime());
			
			return false;
		}
		else
			AppLogger.logInfo("ADProviderAdMob.ShowInterstitial()", "ads disponibili - GetExtraTime() " + getExtraTime());

		request = getAd(interstitialName);
		if (request == null) {
			AppLogger.logInfo("ADProviderAdMob.ShowInterstitials()", "Ad " + interstitialName + " not found");

			return false;
		}
		else
			AppLogger.logInfo("ADProviderAdMob.ShowInterstitials()", "Ad " + interstitialName);
		
		if (request.callback != null) {
			AppLogger.logInfo("ADProviderAdMob.ShowInterstitials()", "Ad " + interstitialName + " ha un event listener in attesa");

			return false;
		}

		ad = (InterstitialAd)request.ad;
		if (ad.isLoaded()) {
			AppLogger.logInfo("ADProviderAdMob.ShowInterstitials()", "Ad " + interstitialName + " loaded");

			long currentTime;

			currentTime = System.currentTimeMillis();
			// With the default showDelay of 300000 and an extraTime of 120000, an ad last shown at
			// time T can appear again only after T + 420000.
			if (currentTime > request.lastShowTime + request.unit.showDelay + getExtraTime()) {
				// attempts counts the calls that pass the time check, and the ad shows on the
				// showEvery-th one. With the default 5, four calls return false, the fifth shows
				// the ad, and attempts goes back to 0.
				request.attempts++;
				if (request.attempts >= request.unit.showEvery) {
					AppLogger.logInfo("ADProviderAdMob.ShowInterstitials()", "Ad " + interstitialName + " showed");

					// The callback is stored before show so that onAdClosed can deliver it; while
					// it is set, every ready or show call for this unit returns false.
					request.callback = callback;
					ad.show();
					request.lastShowTime = currentTime;
					request.attempts = 0;
					request.showCount++;

					return true;
				}
			}
		}
		else
			if (ad.isLoading()) {
				AppLogger.logInfo("ADProviderAdMob.ShowInterstitial()", "ad " + request.unit.name + " still loading");

				return false;
			}
			else {
				long currentTime;

				currentTime = System.currentTimeMillis();
				if (currentTime > request.lastLoadTime + request.unit.retryDelay) {
					AppLogger.logInfo("ADProviderAdMob.ShowInterstitial()", "failed to load ad - trying another request");
					request.lastLoadTime = currentTime;
					ad.loadAd(buildAdRequest());
				}
				else
					AppLogger.logInfo("ADProviderAdMob.ShowInterstitial()", "failed to load ad - " + request.lastLoadTime + " " + request.unit.retryDelay);
			}

		// Also reached when the ad is loaded but the time or count check fails; in that case a
		// failed time check leaves attempts unchanged.
		return false;
	}
}
