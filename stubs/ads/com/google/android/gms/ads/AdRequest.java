// Stand-in for Google Mobile Ads' AdRequest and its Builder (play-services-ads), offline: carries nothing, requests nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		/**
		 * Drops the id; the SDK would mark that device as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
