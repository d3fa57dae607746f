/*
 * Receives the true or false outcome of an operation, such as showing an interstitial.
 */
package com.garveno.smarthdr;

interface Callback {
	void onResult(boolean result);
}
