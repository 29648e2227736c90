// Stand-in for Google Mobile Ads' AdListener (play-services-ads), offline: never called, since no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
