// Stand-in for Firebase Analytics: there is no analytics service here, so each logged event is
// recorded locally, in the device log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new FirebaseAnalytics();
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
		Log.d("FirebaseAnalytics", "Logging event: " + name + " " + params);
	}
}
