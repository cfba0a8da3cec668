// Stand-in for Google Mobile Ads' AdListener (not on any registry here): the callbacks the app
// overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
