// Stand-in for the in-app billing helper (IabHelper over the Play billing service). There is no
// store here: the user owns nothing, unless a test itself sets owned SKUs with setTestPurchases.
// Setup and inventory queries answer asynchronously on the main looper, as the real helper does.
package com.quarirex.photaf.billing.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	static final String TAG = "IabHelper";

	private static final Set<String> sOwnedSkus = new HashSet<String>();

	boolean mDebugLog = false;
	boolean mSetupDone = false;
	boolean mDisposed = false;
	Context mContext;
	String mSignatureBase64;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Test use only: the SKUs the user owns from now on (none given: nothing owned). */
	public static void setTestPurchases(String... skus) {
		synchronized (sOwnedSkus) {
			sOwnedSkus.clear();
			sOwnedSkus.addAll(Arrays.asList(skus));
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed)
					return;
				mSetupDone = true;
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		if (!mSetupDone || mDisposed)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
		final Inventory inv = new Inventory();
		synchronized (sOwnedSkus) {
			for (String sku : sOwnedSkus)
				inv.addPurchase(new Purchase(sku));
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed && listener != null)
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** No purchase flow is ever started here, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
