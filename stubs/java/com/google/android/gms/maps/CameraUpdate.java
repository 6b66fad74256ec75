// Stand-in for Google Maps' CameraUpdate (Google Play services, not served here): where a camera
// move goes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng mTarget;

	CameraUpdate(LatLng target) {
		mTarget = target;
	}
}
