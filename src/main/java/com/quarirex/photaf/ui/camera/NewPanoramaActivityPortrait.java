package com.quarirex.photaf.ui.camera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The capture screen held upright (the portrait purchase): the same screen as NewPanoramaActivity
 * with the screen kept in portrait, so each picture is taken standing and CameraPreview turns it to
 * match.
 */
public class NewPanoramaActivityPortrait extends NewPanoramaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
	}
}
