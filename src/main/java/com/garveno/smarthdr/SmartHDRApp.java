/*
 * Loads the native smarthdr library when the class loads; at start-up it resets RegisterManager's
 * shared instance and creates and initialises the tracker that getAnalytics returns.
 */
package com.garveno.smarthdr;

import android.app.Application;

public class SmartHDRApp extends Application {

	private AnalyticsTracker analytics = null;

	private RequestState state = RequestState.INACTIVE;
	private boolean initialized = false;
	private EffectAsyncTask session = null;

	public SmartHDRApp() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		RegisterManager.resetInstance();
		analytics = AnalyticsProviderFactory.createTracker(AnalyticsProviderName.APN_FLURRYANALYTICS);
		analytics.init(this);
		resetState();
	}

	@Override
	public void onTerminate() {
		AppLogger.logInfo("SmartHDRApp.onTerminate()", "ending app");
		super.onTerminate();
	}

	static {
		System.loadLibrary("smarthdr");
	}

	public AnalyticsTracker getAnalytics() {
		return analytics;
	}

	public void resetState() {
		// Locking on the app object lets state and initialized change together for any code that
		// also synchronizes on it.
		synchronized (this)
		{
			state = RequestState.INACTIVE;
			initialized = false;
		}
	}
}
