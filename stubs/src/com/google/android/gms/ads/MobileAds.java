// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad server can be had,
// so initialising and muting do nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Both methods ignore their arguments and have empty bodies.
 */
public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}

	public static void setAppMuted(boolean muted) {
	}
}
