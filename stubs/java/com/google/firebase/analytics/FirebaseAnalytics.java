// Stand-in for Firebase Analytics: there is no analytics service here, so each logged event is
// recorded locally (in memory and in the log), in the order logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance;

	private final List<String> mEvents = new ArrayList<String>();

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new FirebaseAnalytics();
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
		synchronized (mEvents) {
			mEvents.add(name);
		}
		Log.d("FirebaseAnalytics", "Logging event: " + name + " " + params);
	}

	/** The names of the events logged so far. */
	public List<String> getLoggedEvents() {
		synchronized (mEvents) {
			return new ArrayList<String>(mEvents);
		}
	}
}
