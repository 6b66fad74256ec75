// Stand-in for Google Mobile Ads' AdListener: the callbacks of an ad's life, each empty by
// default so a listener overrides only those it needs.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdOpened() {}
	public void onAdClosed() {}
}
