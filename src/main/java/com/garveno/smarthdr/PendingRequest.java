/*
 * Holds an ad unit with its loaded ad, callback, timestamps and counters.
 */
package com.garveno.smarthdr;

class PendingRequest {
	AdUnit unit;
	Object ad;
	Callback callback;
	long lastShowTime;
	long lastLoadTime;
	int attempts;
	int showCount;
}
