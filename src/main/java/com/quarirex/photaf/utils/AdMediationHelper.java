/*
 * Shows an AdMob interstitial for one activity. onCreate initializes the Mobile Ads SDK, creates
 * the interstitial with this object as its listener, and requests the first ad. Each time an ad is
 * closed, onAdClosed requests another, so one is usually loaded for the next display. displayAds
 * posts a show attempt to the Handler, and nothing appears unless an ad has finished loading.
 * Before onCreate the interstitial is null, so calls only print the caught exception.
 */
package com.quarirex.photaf.utils;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdMediationHelper extends AdListener{
	
	public static final String TAG = "AdMediationHelper";

	private InterstitialAd mAdmobInterstitial;
	static final String MY_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";


	private Activity mActivity;
	/**
	 * Created with no Looper argument, so it posts to the thread that built this object.
	 */
	private Handler mHandler = new  Handler();

	public AdMediationHelper(Activity activity, int requestId, String activityName) {
		mActivity = activity;
	}
	
	public  void onCreate(){
		
		try {
			
			MobileAds.initialize(mActivity);
			
			// Create the interstitial
			mAdmobInterstitial = new InterstitialAd(mActivity);
			mAdmobInterstitial.setAdUnitId(MY_INTERSTITIAL_UNIT_ID);
			mAdmobInterstitial.setAdListener(this);

			// Kick off first ad
			loadAdmobAd();
		} catch (Exception e) { e.printStackTrace(); }

	}
	
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	public void onBackPressed() {}
	
	@Override public void onAdClosed() { loadAdmobAd(); }

	private void loadAdmobAd() {
		try { mAdmobInterstitial.loadAd(new AdRequest.Builder().build()); }
		catch (Exception e) { e.printStackTrace(); }
	}

	private boolean showAdmobAd() {
		try { if( mAdmobInterstitial.isLoaded() ) { Log.d(TAG, "showAdmobAd: "); mAdmobInterstitial.show(); return true; } }
		catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	public void displayAds() {
		mHandler.post(new Runnable() {
		    public void run() { try {
		    	
				showAdmobAd();
		    	  
			} catch (Exception e) { e.printStackTrace(); } } });
	}
	

}
