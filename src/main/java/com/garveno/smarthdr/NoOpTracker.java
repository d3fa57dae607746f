/*
 * An AnalyticsTracker whose every method, init included, has an empty body, so events and errors
 * passed to it go nowhere.
 */
package com.garveno.smarthdr;

import android.content.Context;

import java.util.Map;

class NoOpTracker extends AnalyticsTracker {

    public NoOpTracker() {
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void trackEvent(String eventId) {

    }

    @Override
    public void trackEventWithParams(String eventId, Map<String, String> params) {

    }

    @Override
    public void logError(String tag, String description, Throwable error) {

    }
}
