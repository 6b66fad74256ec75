// Stand-in for Google Maps' GoogleMap (Google Play services, not served here): no tiles, the map
// view shows the coordinates of the camera's centre.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public final class GoogleMap {

	private final TextView mView;

	GoogleMap(TextView view) {
		mView = view;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.mTarget;
		mView.setText(String.format(Locale.US, "%.6f, %.6f", target.latitude, target.longitude));
	}
}
