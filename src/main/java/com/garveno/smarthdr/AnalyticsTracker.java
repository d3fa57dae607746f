/*
 * Contract for analytics backends: setup with a Context, then recording plain events, events with
 * string parameters, and errors with a tag, text and throwable.
 */
package com.garveno.smarthdr;

import android.content.Context;

import java.util.Map;

public abstract class AnalyticsTracker {
	public abstract void init(Context context);

	public abstract void trackEvent(String eventId);

	public abstract void logError(String tag, String description, Throwable e);

	public abstract void trackEventWithParams(String eventId, Map<String, String> parameters);
}
