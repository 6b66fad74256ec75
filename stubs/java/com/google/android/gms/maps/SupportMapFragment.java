// Stand-in for Google Maps' SupportMapFragment (Google Play services, not served here): an androidx
// Fragment whose view is the stand-in map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;
	private OnMapReadyCallback mPendingCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		mMap = new GoogleMap(view);
		if (mPendingCallback != null) {
			getMapAsync(mPendingCallback);
			mPendingCallback = null;
		}
		return view;
	}

	/**
	 * The callback runs on the main thread after this call returns, once the map's view exists.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null) {
			mPendingCallback = callback;
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
