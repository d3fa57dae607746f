package com.garveno.smarthdr;

import android.content.Context;

import java.util.Map;

public abstract class AnalyticsTracker {
	public abstract void init(Context context);

	public abstract void trackEvent(String s);

	public abstract void logError(String s, String s1, Throwable e);

	public abstract void trackEventWithParams(String s, Map<String, String> parameters);
}
