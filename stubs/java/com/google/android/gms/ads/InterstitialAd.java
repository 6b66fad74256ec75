// Stand-in for Google Mobile Ads' InterstitialAd, with no ad network: loadAd answers on the main
// looper with a loaded ad; show puts it up as a full-screen dialog over the activity, and closing
// that dialog ends the ad (onAdClosed), after which a new loadAd is needed.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
	Context mContext;
	String mAdUnitId;
	AdListener mAdListener;
	boolean mLoaded = false;
	boolean mLoading = false;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mAdUnitId == null)
			throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
		if (mLoaded || mLoading)
			return;
		mLoading = true;
		mHandler.post(new Runnable() {
			public void run() {
				mLoading = false;
				mLoaded = true;
				if (mAdListener != null)
					mAdListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded)
			return;
		mLoaded = false;
		Dialog ad = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView text = new TextView(mContext);
		text.setGravity(Gravity.CENTER);
		text.setText("Interstitial ad " + mAdUnitId);
		ad.setContentView(text);
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (mAdListener != null)
					mAdListener.onAdClosed();
			}
		});
		ad.show();
		if (mAdListener != null)
			mAdListener.onAdOpened();
	}
}
