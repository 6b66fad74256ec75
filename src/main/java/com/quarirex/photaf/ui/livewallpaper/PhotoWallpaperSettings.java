/*
 * Lets the user pick which saved photo the live wallpaper shows. It opens the same
 * shared-preferences file as PhotoWallpaper and lists the saved files in a ListView through
 * LazyAdapter each time it resumes. On a tap it commits the chosen name and closes, which fires
 * the wallpaper's preference listener. When there are no saved files, a dialog says so and closes
 * the screen.
 */
package com.quarirex.photaf.ui.livewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.utils.PhotoStorage;

import obg1.Photaf.R;

public class PhotoWallpaperSettings extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences m_Settings = null;
	private SharedPreferences.Editor m_SettingsEditor = null;
	private LazyAdapter m_LazyAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_settings);

		m_Settings = getSharedPreferences(PhotoWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		m_Settings.registerOnSharedPreferenceChangeListener(this);
		m_SettingsEditor = m_Settings.edit();
		
		// The dialog cannot be dismissed with back, so OK is the only way out and it finishes the
		// activity.
		if(PhotoStorage.getSavedFilesList().length == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.photaf_no_saved_files))
					.setCancelable(false)
					.setIcon(R.drawable.menu_load)
					.setTitle(getString(R.string.app_name))
					.setPositiveButton(getString(R.string.photaf_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									PhotoWallpaperSettings.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{

	}

	/**
	 * Called from onResume. Because onPause clears m_LazyAdapter, a resume normally builds a new
	 * adapter on a fresh file list; when an adapter is still held, its image loader thread is
	 * stopped and the list is left as it is.
	 */
	void populateListView()
	{
		final String[] loadFileNames = PhotoStorage.getSavedFilesList();

		if (m_LazyAdapter != null)
		{
			m_LazyAdapter.m_ImageLoader.stopThread();
		}
		else
		{
			m_LazyAdapter = new LazyAdapter(this, loadFileNames);
			ListView lv = setAlertFilesListView(m_LazyAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (position >= 0)
					{
						// Writes under the key PhotoWallpaper reads; commit writes synchronously
						// and notifies the wallpaper's listener.
						m_SettingsEditor.putString("wallpaperFileName", loadFileNames[position]);
						m_SettingsEditor.commit();
						finish();
					}
				}
			});
		}
	}

	private ListView setAlertFilesListView(LazyAdapter adapter)
	{
		ListView lv = (ListView) findViewById(R.id.list);
		// Draws a one-pixel dark gray divider between rows.
		lv.setDivider(new ColorDrawable(Color.DKGRAY));
		lv.setDividerHeight(1);
		lv.setAdapter(adapter);
		return lv;
	}

	protected void onDestroy()
	{
		m_Settings.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	protected void onResume() {
		super.onResume();
		populateListView();
	}
	
	protected void onPause() {
		super.onPause();
		
		// Stops the thumbnail loader thread and drops the adapter so no loading runs while paused.
		if (m_LazyAdapter != null)
		{
			m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
	}
}
