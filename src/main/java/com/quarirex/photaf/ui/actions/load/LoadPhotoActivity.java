/*
 * Lists saved panoramas, opens the tapped one in a viewer, and renames one after a long press.
 * Each resume reads the file list on a worker thread behind a spinner and posts the result through
 * mHandler to the UI thread. There, an empty store shows a closing dialog; otherwise a LazyAdapter
 * is bound and a long-press hint is shown. A tap picks the map viewer when the maps class loads
 * and passes the file name and load action code as extras. The long press sets the rename state
 * that the managed rename dialog reads, and onPause joins the worker, drops pending posts and
 * stops the image loader.
 */
package com.quarirex.photaf.ui.actions.load;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivityMap;
import com.quarirex.photaf.utils.PhotoStorage;

import obg1.Photaf.R;

public class LoadPhotoActivity extends Activity {

	/**
	 * Started in populateListViewAsynch and joined in onPause.
	 */
	Thread mPopulateListViewThread;
	private LazyAdapter m_LazyAdapter = null;
	/**
	 * Last tapped row, reselected on rebuild; only values above 0 that fit the current row count
	 * are applied.
	 */
	private int m_LastPosition = -1;
	/**
	 * Set together with m_FileNameToRename by the long press. The rename dialog's OK reads both at
	 * click time, and this position addresses the adapter row to update.
	 */
	private int m_RenamePosition;
	private String m_FileNameToRename = "";
	/**
	 * Dialog ids: DIALOG_LOAD is the spinner, and the other two are built in onCreateDialog.
	 */
	public final int DIALOG_LOAD = 0;
	private String m_LoadMessage = "";
	ProgressDialog m_ProgressDialog = null;
	Handler mHandler = new Handler();
	public final int DIALOG_RENAME_PANORAMA = 1;
	public final int DIALOG_INVALID_NAME = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);

	}

	// populate the list with file data
	void populateListView() {
		// Reads the list on the calling thread, unlike populateListViewAsynch.
		String list[] = PhotoStorage.getSavedFilesList();
		populateAdapter(list);
	}

	/**
	 * Listeners are attached only when a new adapter is built, and both index the list array
	 * passed to that call. When an adapter already exists, only its image loader is stopped and no
	 * new adapter is bound.
	 */
	protected void populateAdapter(String list[]) {

		if (m_LazyAdapter != null) {
			// stop the image loader thread of the existing adapter
			m_LazyAdapter.m_ImageLoader.stopThread();
		} else {

			m_LazyAdapter = new LazyAdapter(this, list);
			ListView list_result = setAlertFilesListView(m_LazyAdapter);
			list_result.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position >= 0) {
						m_RenamePosition = position;
						m_FileNameToRename = list[position];
						// The managed dialog is built only once; onPrepareDialog refills its field
						// with the new name on every later show.
						showDialog(DIALOG_RENAME_PANORAMA);
					}
					return true;
				}
			});
			
			list_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position >= 0) {
						m_LastPosition = position;
						// now that we got the file name, just show the viewer

						// try to load a map activity, if it fails there
						// probably are no google apis on the device
						boolean bHasMapApis = true;

						// Class.forName throws when the maps library is not on the device, and
						// that selects the plain viewer instead.
						try {
							Class.forName("com.google.android.maps.MapActivity");
						} catch (Exception e) {
							e.printStackTrace();
							bHasMapApis = false;
						}

						Intent intent = null;
						if (bHasMapApis) {
							intent = new Intent(LoadPhotoActivity.this,
									ViewPanoramaActivityMap.class);
						} else {
							intent = new Intent(LoadPhotoActivity.this,
									ViewPanoramaActivity.class);
						}

						Bundle bundle = new Bundle();

						bundle.putInt(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoad);
						// The viewer gets the name under the "FileName" key and the load action
						// code under MainMenuActivity.actionCode.
						bundle.putString("FileName", list[position]);

						intent.putExtras(bundle);

						startActivityForResult(intent, 2);
					}
				}
			});
		}
		ListView list_result = (ListView) findViewById(R.id.list);
		// E.g. with 5 rows, a stored 5 is skipped, 0 is never applied, and 3 selects the fourth
		// row.
		if (list_result != null && m_LastPosition > 0
				&& m_LastPosition < list_result.getCount()) {
			list_result.setSelection(m_LastPosition);
		}
	}

	/**
	 * Sets a 1-pixel dark gray divider and binds the adapter, then returns the ListView so both
	 * click listeners can be attached.
	 */
	private ListView setAlertFilesListView(LazyAdapter list) {
		ListView list_result = (ListView) findViewById(R.id.list);
		ColorDrawable divcolor = new ColorDrawable(Color.DKGRAY);
		list_result.setDivider(divcolor);
		list_result.setDividerHeight(1);
		list_result.setAdapter(list);
		return list_result;
	}
	
	public synchronized void createLoadDialog(String message) {
		// Stored first because onCreateDialog reads m_LoadMessage when it builds the spinner;
		// removeDialog in hideLoadDialog forces a rebuild on the next show.
		m_LoadMessage = message;
		showDialog(DIALOG_LOAD);
	}

	public synchronized void setLoadDialogProgress(int progress){
		if(m_ProgressDialog != null){
			m_ProgressDialog.setProgress(progress);
		}
	}
	
	public synchronized void hideLoadDialog() {
		removeDialog(DIALOG_LOAD);
	}

	/**
	 * Reads the file list on a background thread and posts the result to the UI thread. The
	 * rename hint is shown only when there are files.
	 */
	void populateListViewAsynch() {
		// load the file list on a background thread
		createLoadDialog(getString(R.string.photaf_loading_images));

		mPopulateListViewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Read on the worker thread; final so the UI runnable can use it.
				final String list[] = PhotoStorage.getSavedFilesList();

				mHandler.post(new Runnable() {
					public void run() {
						// The spinner is removed before either branch, so the empty-store dialog
						// and the list never appear under it.
						hideLoadDialog();
						if (list.length == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									LoadPhotoActivity.this);
							builder
									.setMessage(
											getString(R.string.photaf_no_saved_files))
									.setCancelable(false)
									.setIcon(R.drawable.menu_load)
									.setTitle(getString(R.string.app_name))
									.setPositiveButton(
											getString(R.string.photaf_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// With nothing to load, OK ends the screen and
													// returns to the previous activity.
													LoadPhotoActivity.this
															.finish();
												}
											});

							AlertDialog alertNoFiles = builder.create();
							alertNoFiles.show();
						} else {
							populateAdapter(list);
							Toast toast = Toast
									.makeText(
											getApplicationContext(),
											getString(R.string.photaf_long_press_to_rename),
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});
			}

		});
		mPopulateListViewThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateListViewAsynch();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Waits for the listing thread to finish, drops the result it posted (the next resume
		// lists again), then stops the adapter's image loader and drops the adapter.
		if (mPopulateListViewThread != null) {
			try {
				mPopulateListViewThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPopulateListViewThread = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		if (m_LazyAdapter != null) {
			// stop the image loader thread of the adapter
			m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
	}

	/**
	 * Runs before every show of a managed dialog. For the rename dialog it refills the field with
	 * the current name and selects it, because onCreateDialog's initial text applies only to the
	 * first show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_RENAME_PANORAMA: {
			EditText input = (EditText) dialog
					.findViewById(R.id.EditTextFileName);
			input.setText(m_FileNameToRename);
			input.selectAll();

			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_LOAD:
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDialog.setMessage(m_LoadMessage);
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			ret = m_ProgressDialog;
			break;
		// Built once and kept by the activity; its OK listener reads m_FileNameToRename and
		// m_RenamePosition at click time, so it always acts on the latest long press.
		case DIALOG_RENAME_PANORAMA: {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.photaf_rename_dialog_title));

			LayoutInflater factory = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			LinearLayout textEntryView = (LinearLayout) factory.inflate(
					R.layout.new_panorama, null);
			final EditText input = (EditText) textEntryView
					.findViewById(R.id.EditTextFileName);

			alert.setIcon(R.drawable.menu_create);

			alert.setView(textEntryView);
			input.setText(m_FileNameToRename);
			input.selectAll();

			alert.setPositiveButton(getString(R.string.photaf_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Nothing happens when the name is unchanged or the current name is
							// empty.
							String sFolderName = input.getText().toString();

							// only allow valid filenames rename
							if (!sFolderName.equals(m_FileNameToRename)
									&& !m_FileNameToRename.equals("")) {
								// An invalid new name or an existing target folder gets the error
								// dialog. A failed rename, or a rename with no adapter, gets the
								// same error dialog.
								if (!PhotoStorage.isFilenameValid(sFolderName)
										|| PhotoStorage.folderExists(sFolderName)) {
									showDialog(DIALOG_INVALID_NAME);
								} else {

									// finally rename the file
									if (PhotoStorage.renameFolder(
											m_FileNameToRename, sFolderName, LoadPhotoActivity.this)
											&& m_LazyAdapter != null) {
										// Changes the row text in place instead of re-reading the
										// list from storage, and notifyDataSetChanged redraws it.
										m_LazyAdapter.updateText(
												m_RenamePosition, sFolderName);
										m_LazyAdapter.notifyDataSetChanged();
									} else {
										showDialog(DIALOG_INVALID_NAME);
									}
								}
							}
						}
					});

			alert.setNegativeButton(getString(R.string.photaf_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			// show() both builds and displays the dialog; the returned instance is what the
			// activity keeps for later showDialog calls.
			ret = alert.show();
			break;
		}
		case DIALOG_INVALID_NAME: {
			// Define alert dialog
			AlertDialog.Builder alertCantCreateFile = new AlertDialog.Builder(
					this);
			alertCantCreateFile
					.setTitle(getString(R.string.photaf_rename_error_dialog_title));

			alertCantCreateFile
					.setMessage(getString(R.string.photaf_rename_error_dialog));

			alertCantCreateFile.setPositiveButton(
					getString(R.string.photaf_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// nothing to do
						}
					});

			// A plain message with a no-op OK; it is kept and reused for every failed rename.
			ret = alertCantCreateFile.show();
			break;
		}
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}
}
