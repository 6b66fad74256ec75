package com.quarirex.photaf.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;

import java.util.ArrayList;

import obg1.Photaf.R;

/**
 * The settings screen: edits the default shared preferences that PhotafSettings reads. Options
 * bound to a purchase are off and disabled while it is not bought.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		lockUnlessBought(PhotafSettings.KEY_PORTRAIT_MODE, SplashScreenActivity.mBoughtPortraitMode);
		lockUnlessBought(PhotafSettings.KEY_DE_VIGNETTING, SplashScreenActivity.mBoughtDeVignetting);

		// Only the bought resolution modes are offered; normal is always there.
		ListPreference resolution = (ListPreference) findPreference(PhotafSettings.KEY_RESOLUTION_MODE);
		boolean[] bought = { true, SplashScreenActivity.mBoughtHdMode, SplashScreenActivity.mBoughtSuperHdMode };
		ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		for (int i = 0; i < bought.length; i++) {
			if (bought[i]) {
				entries.add(resolution.getEntries()[i]);
				values.add(resolution.getEntryValues()[i]);
			}
		}
		resolution.setEntries(entries.toArray(new CharSequence[0]));
		resolution.setEntryValues(values.toArray(new CharSequence[0]));
		resolution.setValue(Integer.toString(new PhotafSettings(this).getResolutionMode()));
		resolution.setEnabled(values.size() > 1);
	}

	private void lockUnlessBought(String key, boolean bought) {
		CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
		if (!bought) {
			pref.setChecked(false);
			pref.setEnabled(false);
		}
	}
}
