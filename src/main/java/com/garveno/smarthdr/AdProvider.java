/*
 * Contract for one ad network: lifecycle calls, loading of named ad units, and readiness checks
 * and showing of a named interstitial that reports its outcome through a Callback.
 */
package com.garveno.smarthdr;

import java.util.ArrayList;

interface AdProvider {
	void onStart();

	void onStop();

	void onResume();

	void onPause();

	void destroy();

	String getProviderName();

	void loadUnits(ArrayList<AdUnit> units);

	void load();

	void setMuted(boolean muted);

	void setDebugMode(boolean debugMode);

	boolean isInterstitialReady(String interstitialName);

	boolean showInterstitial(String interstitialName, Callback callback);
}
