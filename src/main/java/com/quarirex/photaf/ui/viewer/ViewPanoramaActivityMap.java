/*
 * Shows a panorama viewer with a map that can be toggled on and off. It passes lifecycle, menu,
 * dialog and load-dialog calls on to a ViewPanoramaActivity proxy, and adds the map part itself.
 * setGeoPoint stores a location and enables the map menu item. The camera moves to that location
 * only once onMapReady has supplied the map and a point exists, and again each time the map is
 * shown. The menu item and the hide button both run showHideMap, which flips the map layout's
 * visibility.
 */
package com.quarirex.photaf.ui.viewer;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import obg1.Photaf.R;

public class ViewPanoramaActivityMap extends  FragmentActivity implements ILoadDialog, OnMapReadyCallback
{
	private GoogleMap mMap;
	/**
	 * In onCreate the proxy is given references back to this activity before its own onCreate
	 * runs, so it can call back into this activity from there.
	 */
	ViewPanoramaActivity mProxy = new ViewPanoramaActivity();
	Drawable m_MapDrawable;
	/**
	 * Null means there is no location, and the map menu item stays disabled while it is null.
	 */
	LatLng m_Point = null;

	
	private FrameLayout m_MainLayout = null;	
	
	View mMapLayout;
	/**
	 * Menu.NONE is 0, so this is 4, used as both the item id and its order.
	 */
	public final static int MENU_MAP = Menu.NONE + 4;
	
	MenuItem m_Menumap = null;
	
	private Button m_HideMapButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mProxy.m_ViewPanoramaActivityMap = ViewPanoramaActivityMap.this;
		mProxy.mThis = this;

		mProxy.onCreate(savedInstanceState);

		// These lookups run after the proxy's onCreate, so they rely on whatever layout that call
		// sets.
		m_MainLayout = (FrameLayout) findViewById(R.id.MainLayout);
		

				
		// create view for controls and hide map button
		RelativeLayout r = new RelativeLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.controls, r, true);
		
		m_HideMapButton = (Button) r.findViewById(R.id.buttonHideMap);
		// Hidden at first; showHideMap shows it only while the map layout is visible.
		m_HideMapButton.setVisibility(View.INVISIBLE);
		
		m_HideMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHideMap();
			}
		});

		m_MapDrawable = this.getResources().getDrawable(R.drawable.icon);
		
		m_MainLayout.addView(r);
		mMapLayout =  findViewById(R.id.map_layout);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	private void showHideMap() {
		// Without a map_layout view, both the button and the menu item do nothing.
		if (mMapLayout != null) {
			if (mMapLayout.getVisibility() == View.VISIBLE) {
				mMapLayout.setVisibility(View.INVISIBLE);
				m_HideMapButton.setVisibility(View.INVISIBLE);
				if (m_Menumap!=null) m_Menumap.setTitle(this.getString(R.string.photaf_menu_map));
			} else {
				mMapLayout.setVisibility(View.VISIBLE);
				m_HideMapButton.setVisibility(View.VISIBLE);
				// The camera is moved every time the map is shown, so it follows the latest point.
				showInMap();
				if (m_Menumap!=null) m_Menumap.setTitle(this.getString(R.string.photaf_menu_hide_map));
			}
		}
	}
	
	private void showInMap() {
		
		
		// mMap stays null until onMapReady runs. A point set before then moves the camera once the
		// map is ready.
		if(mMap != null && m_Point != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(m_Point));
		}
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		mProxy.onCreateOptionsMenu(menu);
	
		m_Menumap = menu.add(Menu.NONE, MENU_MAP, MENU_MAP, getString(R.string.photaf_menu_map));
		m_Menumap.setIcon(android.R.drawable.ic_menu_mapmode);

			
		// A menu built before any setGeoPoint starts disabled, and setGeoPoint enables it later.
		if (m_Point == null) {
			m_Menumap.setEnabled(false);
			
		}
		
		return true;
	}

	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		// Only MENU_MAP is handled here, and every other item goes to the proxy.
		switch (item.getItemId()) {
		case MENU_MAP: {
			showHideMap();
		}
		return true;

		}

		return mProxy.onOptionsItemSelected(item);
	}

	/**
	 * LatLng takes latitude first, then longitude.
	 */
	public void setGeoPoint(double latitude, double longitude) {

		// LatLng takes degrees
		m_Point = new LatLng(latitude, longitude);

        showInMap();
        
		if (m_Point != null)
		{
			if (m_Menumap!=null) m_Menumap.setEnabled(true);
		}
		
	}
	
	public void noGeoPoint() {
		
			// This only disables the menu item; a map that is already visible stays shown.
			m_Point = null;
			if (m_Menumap!=null) m_Menumap.setEnabled(false);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The proxy is asked first, and a null result falls back to the framework's dialog.
		Dialog r = mProxy.onCreateDialog(id);
		if (r == null)
			r = super.onCreateDialog(id);
		return r;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mProxy.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mProxy.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProxy.onDestroy();

	}

	
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity directly, without passing through the proxy.
		this.finish();
	}

	public void createLoadDialog(String text)
	{
		mProxy.createLoadDialog(text);		
	}

	@Override
	public void onMapReady(GoogleMap map) {
		 mMap = map; 
		 // Applies any point that was set before the map was ready.
		 showInMap();
	}

	@Override
	public void hideLoadDialog() {
		mProxy.hideLoadDialog();		
	}

	@Override
	public void setLoadDialogProgress(int progress) {
		
		mProxy.setLoadDialogProgress(progress);
		
	}
	
	

	
}
