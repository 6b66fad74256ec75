// Stand-in for Google Maps' OnMapReadyCallback (Google Play services, not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	public void onMapReady(GoogleMap map);
}
