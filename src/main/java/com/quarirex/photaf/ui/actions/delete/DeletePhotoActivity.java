/*
 * Lists saved photo files and deletes the one the user taps, after a yes/no confirmation. Each
 * resume reads the file list on a worker thread and posts the result through mHandler to the UI
 * thread. There, an empty list shows a dialog whose OK closes the screen, and a non-empty one
 * builds a fresh LazyAdapter. A confirmed delete runs in an AsyncTask behind a horizontal progress
 * dialog, then checks for an empty store and rebuilds the list. m_LastPosition carries the row to
 * reselect across rebuilds, and onPause waits for the worker, drops pending posts and stops the
 * adapter's image loader.
 */
package com.quarirex.photaf.ui.actions.delete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.utils.PhotoStorage;

import obg1.Photaf.R;

public class DeletePhotoActivity extends Activity {
	/**
	 * Worker started on each resume to read the file list; onPause joins it and clears the
	 * reference.
	 */
	Thread mPopulateListViewThread;
	private LazyAdapter m_LazyAdapter = null;
	/**
	 * Row to reselect after the list is rebuilt; -1 until a row is tapped, and values of 0 or less
	 * are never applied.
	 */
	private int m_LastPosition = -1;
	/**
	 * Created with the activity on the UI thread, so runnables posted by the worker run there.
	 */
	Handler mHandler = new Handler();
	ProgressDialog m_ProgressDialog = null;
	ProgressDialog m_ProgressDialogSpinner = null;
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog maps DIALOG_LOAD to the horizontal bar
	 * and DIALOG_LOAD_SPIN to the spinner.
	 */
	public final int DIALOG_LOAD = 1;
	public final int DIALOG_LOAD_SPIN = 2;
	/**
	 * Each message is stored before showDialog so onCreateDialog can read it while building the
	 * dialog.
	 */
	private String m_LoadMessage = "";
	private String m_LoadMessageSpinner = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete);
	}

	/**
	 * Called after a delete. When storage has no files left, it shows a non-cancelable dialog
	 * whose OK finishes the activity; otherwise it does nothing.
	 */
	private void checkIfNoSavedFiles() {
		String list[] = PhotoStorage.getSavedFilesList();
		if (list.length == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DeletePhotoActivity.this);
			builder.setMessage(
					getString(R.string.photaf_dialog_no_saved_files)).setIcon(R.drawable.menu_delete)
					.setCancelable(false).setTitle(getString(R.string.app_name))
					.setPositiveButton(getString(R.string.photaf_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									DeletePhotoActivity.this.finish();
								}
							});

			AlertDialog alertNoFiles = builder.create();
			alertNoFiles.show();
		}
	}

	/**
	 * Rebuilds on the calling thread, unlike populateListViewAsynch; the delete task calls it from
	 * onPostExecute on the UI thread.
	 */
	void populateListView() {
		String list[] = null;
		if (m_LazyAdapter != null) {
			// stop the image loader thread of the previous adapter
			m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
		list = PhotoStorage.getSavedFilesList();

		populateAdapter(list);
	}

	/**
	 * Builds a new adapter over list and routes taps to deleteFileName with the tapped name, so
	 * list must stay index-aligned with the adapter rows. It then reapplies m_LastPosition,
	 * clamped to the last row.
	 */
	protected void populateAdapter(String list[]) {
		m_LazyAdapter = new LazyAdapter(this, list);

		setAlertFilesListView(m_LazyAdapter).setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// After the clicked file is deleted, the selection moves to the row above
						// it. The first row clamps to 0.
						m_LastPosition = position - 1;

						if (m_LastPosition < 0) {
							m_LastPosition = 0;
						}

						// list is the array captured when this adapter was built; nothing is
						// removed until the user confirms.
						deleteFileName(list[position]);
					}
				});

		ListView list_result = (ListView) findViewById(R.id.list);
		// Row 0 is never restored. The index is clamped because the reloaded list can be shorter.
		if ((list_result != null) && (m_LastPosition > 0)) {
			// E.g. deleting row 4 of 5 stores 3, and the reloaded 4-row list keeps 3; if only 3
			// rows came back, 3 is clamped to 2.
			if (m_LastPosition >= list_result.getCount()) {
				m_LastPosition = list_result.getCount() - 1;
			}

			list_result.setSelection(m_LastPosition);
		}
	}

	/**
	 * Sets a 1-pixel dark gray divider, binds the adapter and returns the ListView so the caller
	 * can attach the click listener.
	 */
	private ListView setAlertFilesListView(LazyAdapter list) {
		ListView list_result = (ListView) findViewById(R.id.list);
		ColorDrawable divcolor = new ColorDrawable(Color.DKGRAY);
		list_result.setDivider(divcolor);
		list_result.setDividerHeight(1);
		list_result.setAdapter(list);
		list.notifyDataSetChanged();
		return list_result;
	}

	void populateListViewAsynch() {
		// The spinner is shown before the worker starts, and the posted runnable hides it whether
		// or not files were found.
		createLoadDialogSpinner(getString(R.string.photaf_loading_images));

		mPopulateListViewThread = new Thread(new Runnable() {
			public void run() {
				// final so the posted runnable can read the array on the UI thread after the
				// worker returns.
				final String list[] = PhotoStorage.getSavedFilesList();
				mHandler.post(new Runnable() {
					public void run() {
						hideLoadDialogSpinner();
						if (list.length == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DeletePhotoActivity.this);
							builder
									.setMessage(
											getString(R.string.photaf_dialog_no_saved_files)).setIcon(R.drawable.menu_delete)
									.setCancelable(false).setTitle(getString(R.string.app_name))
									.setPositiveButton(
											getString(R.string.photaf_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													DeletePhotoActivity.this
															.finish();
												}
											});

							AlertDialog alertNoFiles = builder.create();
							alertNoFiles.show();
						}else{
							populateAdapter(list);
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
		// Blocks until the file listing has finished before the adapter's loader is stopped. The
		// result it posted is dropped; the next resume lists again.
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

	// ask for confirmation and delete the given file
	public boolean deleteFileName(final String name) {
		// Returns true once the confirmation dialog is shown, not when the file is deleted; the
		// delete runs later, only if the user answers yes.
		boolean result = false;
		if (name != "") {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					DeletePhotoActivity.this);
			builder.setMessage(
							getString(R.string.photaf_delete_file) +
							": "
									+ name + "?")
					.setCancelable(false)
					.setTitle(getString(R.string.photaf_delete_file))
					.setIcon(R.drawable.menu_delete)
					.setPositiveButton(
							getApplicationContext().getString(R.string.photaf_yes),

							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									
									// Deletes location[0] off the UI thread and reports 0, 50 and
									// 100 to the bar, pausing 500 ms before the last step; it
									// returns true even when the sleep is interrupted.
									class DeleteFileTask extends
											AsyncTask<String, Integer, Boolean> {
									    @Override
									    protected Boolean doInBackground(String... location) {
									        try {
									        	publishProgress(0);
									            PhotoStorage.deletePhotoFile(location[0]);
									            publishProgress(50);
									            Thread.sleep(500);
									            publishProgress(100);
									        } catch (InterruptedException e) {
									            e.printStackTrace();
									        }
									        return true;
									    }
									    
									    @Override
									    protected void onPreExecute() {
									    	super.onPreExecute();
									    	 // Runs on the UI thread before doInBackground, so the
									    	 // bar exists before the first progress update.
									    	 createLoadDialog(getApplicationContext()
														.getString(
																R.string.photaf_deleting_images));
									    }
									    
									    @Override
									    protected void onPostExecute(final Boolean success) {
									    	super.onPostExecute(success);
									    	// After the bar is hidden, checkIfNoSavedFiles may
									    	// show the closing dialog, and populateListView still
									    	// rebuilds the list behind it.
									    	hideLoadDialog();
											checkIfNoSavedFiles();
											populateListView();
									    }
									    
									    @Override
									    protected void onProgressUpdate(Integer ... progress){
									    	super.onProgressUpdate(progress);
									    	int value = progress[0];
									    	// A no-op when the horizontal dialog was never built,
									    	// because setLoadDialogProgress checks for null.
									    	setLoadDialogProgress(value);
									    }
									}

									//execute the task
									new DeleteFileTask().execute(name);
								}
							})
					.setNegativeButton(getApplicationContext().getString(R.string.photaf_no),  
							null);  

			AlertDialog deleteFiles = builder.create();
			deleteFiles.show();

			result = true;
		}

		return result;
	}

	/**
	 * Both progress dialogs are non-cancelable and read the message stored just before. The hide
	 * methods call removeDialog, so each showDialog builds a new dialog with the current message
	 * and replaces the kept reference.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_LOAD:
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setMessage(m_LoadMessage);
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			ret = m_ProgressDialog;
			break;
		case DIALOG_LOAD_SPIN:
			m_ProgressDialogSpinner = new ProgressDialog(this);
			m_ProgressDialogSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDialogSpinner.setMessage(m_LoadMessageSpinner);
			m_ProgressDialogSpinner.setCancelable(false);
			m_ProgressDialogSpinner.show();
			ret = m_ProgressDialogSpinner;
			break;
			
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}

	/**
	 * The dialog helpers share the activity's lock while they store the message and show, update
	 * or remove a dialog by id.
	 */
	public synchronized void createLoadDialog(String message) {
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
	
	public synchronized void createLoadDialogSpinner(String message) {
		m_LoadMessageSpinner = message;
		showDialog(DIALOG_LOAD_SPIN);
	}
	
	public synchronized void hideLoadDialogSpinner() {
		removeDialog(DIALOG_LOAD_SPIN);
	}
}
