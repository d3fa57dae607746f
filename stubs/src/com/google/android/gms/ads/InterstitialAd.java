// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a full-screen ad. No ad
// server can be had, so every load ends, posted on the main thread, in onAdFailedToLoad with
// ERROR_CODE_NO_FILL; an ad is never loaded and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The context and ad unit id are ignored. isLoading stays true until the posted failure runs, and
 * show() does nothing.
 */
public class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loading = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				if (listener != null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return loading;
	}

	public void show() {
	}
}
