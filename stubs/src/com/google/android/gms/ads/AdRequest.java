// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad request, its builder
// and the load error codes. No ad server can be had, so a request carries nothing further.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * The builder methods ignore their arguments, and build() always gives an empty request.
 */
public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
