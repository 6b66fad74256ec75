/*
 * Sends debug, verbose and error messages to android.util.Log under the single tag Photaf.
 */
package com.quarirex.photaf.utils;

import android.util.Log;

/**
 * Logging shortcuts under one tag.
 */
public class Debug {

	public static final String TAG = "Photaf";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
