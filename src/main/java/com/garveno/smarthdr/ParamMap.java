/*
 * String map whose with method returns the map itself, so puts can be chained.
 */
package com.garveno.smarthdr;

import java.util.HashMap;

/** Event parameters for AnalyticsTracker.trackEventWithParams. */
class ParamMap extends HashMap<String, String> {
	ParamMap with(String key, String value) {
		put(key, value);
		return this;
	}
}
