/*
 * Sends informational messages to the Android log under the given tag.
 */
package com.garveno.smarthdr;

import android.util.Log;

class AppLogger {
	static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}
}
