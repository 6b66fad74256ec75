/*
 * Wraps the context's default SharedPreferences with typed getters and setters keyed by the KEY_
 * constants. Numeric reads go through getInt and getFloat, which fall back to parsing a string
 * when the key holds one, so a key reads the same whether putInt wrote it or a list preference
 * did. Settings tied to a purchase combine the stored value with a static purchase flag on
 * SplashScreenActivity at each read, so a stored choice is kept but reads as the free value until
 * the flag is set. Every write commits synchronously.
 */
package com.quarirex.photaf.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;

import obg1.Photaf.BuildConfig;

/**
 * Typed access to the app's settings, kept in the default shared preferences that the Preferences
 * screen edits. Settings bound to a purchase read as their free default while it is not bought.
 */
public class PhotafSettings {

	/**
	 * Storage keys; Preferences finds its checkbox and list entries by these same strings, so
	 * renaming one leaves values stored under the old key unread.
	 */
	public static final String KEY_NUMBER_OF_THREADS = "numberOfThreads";
	public static final String KEY_RESOLUTION_MODE = "resolutionMode";
	public static final String KEY_CAMERA_RES_WIDTH = "cameraResWidth";
	public static final String KEY_CAMERA_RES_HEIGHT = "cameraResHeight";
	public static final String KEY_MANUAL_MODE = "manualMode";
	public static final String KEY_GEO_TAGGING = "geoTagging";
	public static final String KEY_SHUTTER_SOUND = "shutterSound";
	public static final String KEY_PORTRAIT_MODE = "portraitMode";
	public static final String KEY_DE_VIGNETTING = "deVignetting";
	public static final String KEY_ADJUST_BRIGHTNESS = "adjustBrightness";
	public static final String KEY_LIMIT_RESOLUTION = "limitResolution";
	public static final String KEY_DEFY_HACK = "defyHack";
	public static final String KEY_MAX_BLEND_WINDOW = "maxBlendWindow";
	public static final String KEY_HFOV = "hfov";
	public static final String KEY_LAST_DIALOG_ID = "lastDialogId";
	public static final String KEY_LAST_DIALOG_ID_AD = "lastDialogIdAd";
	public static final String KEY_ASKED_RATE = "askedRate";
	public static final String KEY_SERVER_ADDRESS = "serverAddress";

	public static final String DEFAULT_SERVER_ADDRESS = "https://www.pano-gallery.example";

	private SharedPreferences mPrefs;

	public PhotafSettings(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * mPrefs.getInt throws ClassCastException when the key holds a String, so the fallback parses
	 * that string instead; a non-numeric string makes Integer.parseInt throw NumberFormatException
	 * out of the getter.
	 */
	private int getInt(String key, int def) {
		// List preferences store their values as strings.
		try {
			return mPrefs.getInt(key, def);
		} catch (ClassCastException e) {
			return Integer.parseInt(mPrefs.getString(key, Integer.toString(def)));
		}
	}

	/**
	 * Same fallback as getInt; the default passes through Float.toString, for example 10f as
	 * "10.0", and parses back to the same value when the key is absent.
	 */
	private float getFloat(String key, float def) {
		try {
			return mPrefs.getFloat(key, def);
		} catch (ClassCastException e) {
			return Float.parseFloat(mPrefs.getString(key, Float.toString(def)));
		}
	}

	/**
	 * Writes a real int, so later getInt reads of the key succeed without the string fallback;
	 * commit blocks until written.
	 */
	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	/** 0 lets the stitcher choose. */
	public int getNumberOfThreads() { return getInt(KEY_NUMBER_OF_THREADS, 0); }
	public void setNumberOfThreads(int threads) { putInt(KEY_NUMBER_OF_THREADS, threads); }

	/** 0 normal, 1 HD, 2 super HD; an HD mode counts only while it is bought. */
	public int getResolutionMode() {
		// Demotes a stored mode to the best bought one: stored 2 with super HD unbought gives 1 if
		// HD is bought, else 0; stored 1 without HD gives 0. Values outside 0 to 2 pass through
		// unchanged.
		int mode = getInt(KEY_RESOLUTION_MODE, 0);
		if (mode == 2 && !SplashScreenActivity.mBoughtSuperHdMode)
			mode = SplashScreenActivity.mBoughtHdMode ? 1 : 0;
		if (mode == 1 && !SplashScreenActivity.mBoughtHdMode)
			mode = 0;
		return mode;
	}

	/**
	 * Each mode has its own key, for example "cameraResWidth1" for mode 1, and reads 640x480 until
	 * set.
	 */
	public int getCameraResWidth(int mode) { return getInt(KEY_CAMERA_RES_WIDTH + mode, 640); }
	public void setCameraResWidth(int mode, int width) { putInt(KEY_CAMERA_RES_WIDTH + mode, width); }
	public int getCameraResHeight(int mode) { return getInt(KEY_CAMERA_RES_HEIGHT + mode, 480); }
	public void setCameraResHeight(int mode, int height) { putInt(KEY_CAMERA_RES_HEIGHT + mode, height); }

	public boolean getManualMode() { return mPrefs.getBoolean(KEY_MANUAL_MODE, false); }
	public boolean getGeoTagging() { return mPrefs.getBoolean(KEY_GEO_TAGGING, false); }
	public boolean getShutterSound() { return mPrefs.getBoolean(KEY_SHUTTER_SOUND, true); }

	/**
	 * The purchase flag is checked first, so a stored true still reads false while portrait mode
	 * is unbought.
	 */
	public boolean getPortraitMode() {
		return SplashScreenActivity.mBoughtPortraitMode && mPrefs.getBoolean(KEY_PORTRAIT_MODE, false);
	}

	public boolean getDeVignetting() {
		return SplashScreenActivity.mBoughtDeVignetting && mPrefs.getBoolean(KEY_DE_VIGNETTING, false);
	}

	public boolean getAdjustBrigthness() { return mPrefs.getBoolean(KEY_ADJUST_BRIGHTNESS, true); }
	public boolean getLimitResolution() { return mPrefs.getBoolean(KEY_LIMIT_RESOLUTION, true); }
	public boolean getDefyHack() { return mPrefs.getBoolean(KEY_DEFY_HACK, false); }

	/** Widest blend between two neighbouring images, in degrees. */
	public float getMaxBlendWindow() { return getFloat(KEY_MAX_BLEND_WINDOW, 10f); }

	/** Horizontal field of view of one picture, in degrees. */
	public float getHFOV() { return getFloat(KEY_HFOV, 60f); }

	/**
	 * Returns -1 while no id has been stored.
	 */
	public int getLastDialogId() { return getInt(KEY_LAST_DIALOG_ID, -1); }
	public void setLastDialogId(int id) { putInt(KEY_LAST_DIALOG_ID, id); }
	public int getLastDialogIdAd() { return getInt(KEY_LAST_DIALOG_ID_AD, -1); }
	public void setLastDialogIdAd(int id) { putInt(KEY_LAST_DIALOG_ID_AD, id); }

	public boolean getAskedRate() { return mPrefs.getBoolean(KEY_ASKED_RATE, false); }
	public void setAskedRate(boolean asked) { mPrefs.edit().putBoolean(KEY_ASKED_RATE, asked).commit(); }

	/**
	 * Taken from the build, not from the preferences.
	 */
	public int getVersionCode() { return BuildConfig.VERSION_CODE; }

	/** Base address of the gallery and notification server, without a trailing slash. */
	public String getServerAddress() { return mPrefs.getString(KEY_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS); }
	/**
	 * Stored exactly as given; until then the getter returns DEFAULT_SERVER_ADDRESS.
	 */
	public void setServerAddress(String address) { mPrefs.edit().putString(KEY_SERVER_ADDRESS, address).commit(); }
}
