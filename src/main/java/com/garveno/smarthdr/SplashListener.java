/*
 * Callback contract with one hook, invoked after some background work finishes.
 */
package com.garveno.smarthdr;

interface SplashListener {
	void onPostExecute();
}
