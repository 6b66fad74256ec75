/*
 * Lists the saved panoramas and uploads the one the user picks, with a caption, in the background.
 * onResume acquires the wake lock and lists the saved files on a worker thread. The result is
 * posted back through mHandler, which fills the list or reports that there are no files. Clicking
 * a row opens a caption dialog, resolves which image file to send, reads the panorama's JSON
 * config and, after a confirmation, starts UploadPanoramaTask. The task reads the path, caption
 * and coordinate fields that were set on the UI thread. onPause undoes the resume work in reverse.
 */
package com.quarirex.photaf.ui.actions.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import obg1.Photaf.R;

import org.json.JSONObject;

public class UploadPhotoActivity extends Activity{
	
	/**
	 * Built once per resume cycle: onPause sets it back to null, so the next populateAdapter
	 * builds a fresh adapter and list binding.
	 */
	private LazyAdapter m_LazyAdapter = null;
	private String m_UploadFilePath;
	/**
	 * Replaced by the edited caption in the OK handler before any upload task starts.
	 */
	private String m_Caption = "testa";
	/**
	 * True only when both coordinates parsed from the config; loadFromJsonObject resets it first.
	 */
	boolean m_HasGeoPoint = false;
	double m_PanoramaCoverage;
	double m_Longitude;
	double m_Latitude;
	double m_AngleTaken;
	/**
	 * Created during construction on the main thread, so the runnables posted from the listing
	 * thread run on the UI thread.
	 */
	Handler mHandler = new Handler();
	Thread mPopulateListViewThread;
	ProgressDialog m_ProgressDialog = null;
	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog for each.
	 */
	public final int DIALOG_LOAD             = 1;
	public final int DIALOG_NO_SAVED_FILES   = 2;
	public final int DIALOG_UPLOAD_ERROR     = 3;
	public final int DIALOG_UPLOAD_SUCCESS   = 4;
	
	PowerManager.WakeLock m_WakeLock;
	/**
	 * Read by onCreateDialog when DIALOG_LOAD is built; createLoadDialog sets it just before
	 * showing.
	 */
	private String m_LoadMessage = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// protect from image switch off and other;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Without a PowerManager, m_WakeLock stays null and both onResume and onPause skip it.
		if(pm != null){
			m_WakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Photaf");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
	}
	
	/**
	 * The HTML string resource becomes spans, and LinkMovementMethod makes its links clickable.
	 * The dialog is not cancelable, so it closes only through its OK button, which does nothing
	 * else.
	 */
	static public AlertDialog.Builder createUploadDialogBuilder(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LinearLayout layoutAbout   = (LinearLayout) ((LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.upload_warning, null);
		TextView text              = (TextView)layoutAbout.findViewById(R.id.UploadText);

		text.setText((Html.fromHtml((String) (context.getText(R.string.photaf_upload_warning)))), TextView.BufferType.SPANNABLE);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(layoutAbout)
		.setCancelable(false)
		.setTitle(context.getString(R.string.photaf_upload_warning_title))
		.setIcon(R.drawable.menu_upload)
		.setPositiveButton(context.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder;
	}
	
	/**
	 * Joins the lines without separators, which JSON parsing tolerates, then parses the text. Any
	 * outer failure (missing file, bad JSON, missing angle or coverage) is only printed, and the
	 * fields not yet reached keep their earlier values.
	 */
	private void loadFromJsonObject(String stitchedConfigPath){
		m_HasGeoPoint = false;
		try{
			String configString = "";
			File configFile    = new File(stitchedConfigPath);
			FileReader fReader = new FileReader(configFile);
			BufferedReader bufferedReader = new BufferedReader(fReader);  
			String line = bufferedReader.readLine();
			while(line != null)
			{
			   configString += line;
			   line = bufferedReader.readLine();
			}  
			bufferedReader.close();	
			
			JSONObject jsonObject = new JSONObject(configString);
			m_AngleTaken        = (float) jsonObject.getDouble("m_Angle");
			m_PanoramaCoverage  = (float) jsonObject.getDouble("m_PanoramaCoverage");
			// Coordinates are optional: if either is missing, m_HasGeoPoint stays false, while
			// angle and coverage keep their parsed values.
			try{
				m_Latitude   = jsonObject.getDouble("m_Latitude");
				m_Longitude  = jsonObject.getDouble("m_Longitude");
				m_HasGeoPoint = true;
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronous listing on the caller's thread; populateListViewAsynch does the same work off
	 * the main thread.
	 */
	void populateListView(){
		String [] loadFileNames = PhotoStorage.getSavedFilesList();
		populateAdapter(loadFileNames);
	}

	/**
	 * When an adapter already exists, this only stops its image loader thread and keeps the old
	 * names. The list, adapter and click listener are set only when no adapter exists.
	 */
	protected void populateAdapter(final String[] loadFileNames) {
		if(m_LazyAdapter != null){
			m_LazyAdapter.m_ImageLoader.stopThread();
		}
		else{
			m_LazyAdapter = new LazyAdapter(this, loadFileNames);
			setAlertFilesListView(m_LazyAdapter)
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A negative position shows the upload error dialog instead of the caption
					// dialog.
					if (position >= 0) {
						// Indexes the array captured when the adapter was built, so rows and names
						// stay aligned.
						final String fileName = loadFileNames[position];
						AlertDialog.Builder alert = new AlertDialog.Builder(UploadPhotoActivity.this);
						alert.setTitle(getString(R.string.photaf_upload_dialog_title));

						LinearLayout layoutAbout   = (LinearLayout) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.upload_panorama, null);
						final EditText input       = (EditText)        layoutAbout.findViewById(R.id.EditTextFileName);
						alert.setIcon(R.drawable.menu_upload);
						alert.setView(layoutAbout);
						// Prefilled with the file name and fully selected, so typing replaces it.
						input.setText(fileName);
						input.selectAll();

						alert.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								m_Caption = input.getText().toString();
								boolean fileWasFound = true;
								// Prefers the HD stitched image. For example, if the HD file is
								// missing but the standard one exists, m_UploadFilePath ends up as
								// the standard path and the upload goes ahead. If neither exists,
								// the error dialog is shown.
								m_UploadFilePath = PhotoStorage.getStitchedFilePathHd(fileName);
								String configPath = PhotoStorage.getStitchedConfigFilePath(fileName);
								// The config is located by file name alone, whichever image
								// variant is finally chosen.
								loadFromJsonObject(configPath);

								File file = new File(m_UploadFilePath);
								if(!file.exists()){
									m_UploadFilePath = PhotoStorage.getStitchedFilePath(fileName);
									File fallbackFile = new File(m_UploadFilePath);
									if(!fallbackFile.exists()){
										fileWasFound = false;
									}
								}

								if(fileWasFound){
									AlertDialog.Builder uploadDialogWarning = new AlertDialog.Builder(UploadPhotoActivity.this);
									uploadDialogWarning.setIcon(android.R.drawable.ic_dialog_alert);
									uploadDialogWarning.setTitle(getString(R.string.photaf_dialog_upload_warning_title));
									uploadDialogWarning.setMessage(getString(R.string.photaf_dialog_upload_warning));
									uploadDialogWarning.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// A new task is needed per click because an AsyncTask
											// instance executes only once. Execution must start on
											// the UI thread, as it does here.
											new UploadPanoramaTask().execute(null, null, null);
										}
									});
									uploadDialogWarning.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									});
									uploadDialogWarning.show();
								}else{
									showDialog(DIALOG_UPLOAD_ERROR);
								}
							}
						});
						alert.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						alert.show();
					} else {
						showDialog(DIALOG_UPLOAD_ERROR);
					}
				}

			});
		}
	}
	
	/**
	 * Shared by the missing-file, bad-position and failed-upload cases; OK only dismisses.
	 */
	static public AlertDialog.Builder createUploadErrorDialogBuilder(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.photaf_upload_error)
		.setCancelable(false)
		.setTitle(context.getString(R.string.photaf_upload_error_title))
		.setIcon(R.drawable.menu_load)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder;
	}
	
	static public AlertDialog.Builder createUploadSuccessDialogBuilder(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.photaf_upload_succses)
		.setCancelable(false)
		.setTitle(context.getString(R.string.photaf_upload_succses_title))
		.setIcon(R.drawable.menu_load)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder;
	}
	
	/**
	 * Binds the adapter to the layout's list with a one-pixel dark gray divider. It returns the
	 * list so the caller can attach the click listener.
	 */
	private ListView setAlertFilesListView(LazyAdapter lazyAdapter) {
		ListView filesListView = (ListView) findViewById(R.id.list);
		ColorDrawable divcolor = new ColorDrawable(Color.DKGRAY);
		filesListView.setDivider(divcolor);
		filesListView.setDividerHeight(1);
		filesListView.setAdapter(lazyAdapter);
		return filesListView;
	}
	
	/**
	 * The loading dialog appears first on the UI thread. The dialog and the list are touched only
	 * inside the posted runnable. With no files, the dialog shown finishes the activity on OK.
	 * Otherwise the list is filled and the upload warning appears, which happens on every resume
	 * that finds files.
	 */
	void populateListViewAsynch(){
		createLoadDialog(getString(R.string.photaf_loading_images));
		mPopulateListViewThread = new Thread(
				new Runnable() { 
					public void run() {
						final String [] loadFileNames = PhotoStorage.getSavedFilesList();
						mHandler.post(new Runnable(){
							public void run() {
								hideLoadDialog();
								if(loadFileNames.length == 0){
									showDialog(DIALOG_NO_SAVED_FILES);
								}else{
									populateAdapter(loadFileNames);
									createUploadDialogBuilder(UploadPhotoActivity.this).show();
								}
							}
						});
					}}
				);
		mPopulateListViewThread.start();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(m_WakeLock != null){
			m_WakeLock.acquire();
		}
		// Lists again on every resume, since onPause discards the adapter.
		populateListViewAsynch();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Blocks the UI thread until the file listing finishes, so the field can be cleared
		// without leaving a running worker behind; the result it posted is dropped, as the next
		// resume lists again.
		if(mPopulateListViewThread != null){
			try {
				mPopulateListViewThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPopulateListViewThread = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		// Balances the acquire in onResume under the same null check.
		if(m_WakeLock != null){
			m_WakeLock.release();
		}
		// Stops the adapter's image loader so it does not keep running while paused.
		if(m_LazyAdapter != null){
			m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Built with the current m_LoadMessage. Because hideLoadDialog removes the dialog rather
		// than dismissing it, each showDialog rebuilds it and the new message shows.
		case DIALOG_LOAD:
			m_ProgressDialog = new ProgressDialog(UploadPhotoActivity.this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDialog.setMessage(m_LoadMessage);
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			dialog = m_ProgressDialog;
			break;
		case DIALOG_NO_SAVED_FILES:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.photaf_no_saved_files))
			.setCancelable(false)
			.setIcon(R.drawable.menu_upload)
			.setTitle(getString(R.string.app_name))
			.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Nothing can be uploaded, so OK leaves the activity.
					UploadPhotoActivity.this.finish();
				}
			});
			dialog = builder.show();
			break;
		case DIALOG_UPLOAD_ERROR:
			dialog = createUploadErrorDialogBuilder(UploadPhotoActivity.this).show();
			break;
		case DIALOG_UPLOAD_SUCCESS:
			dialog = createUploadSuccessDialogBuilder(UploadPhotoActivity.this).show();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Stores the message before showDialog because onCreateDialog reads it during that call.
	 */
	public synchronized void createLoadDialog(String loadMessage)  {
		m_LoadMessage = loadMessage;
		showDialog(DIALOG_LOAD);
	}
	
	/**
	 * Does nothing until a DIALOG_LOAD dialog has been created.
	 */
	public synchronized void setLoadDialogProgress(int progress) {
		if(m_ProgressDialog != null){
			m_ProgressDialog.setProgress(progress);
		}
	}
	
	/**
	 * removeDialog also drops the managed instance, forcing the next DIALOG_LOAD to be rebuilt.
	 */
	public synchronized void hideLoadDialog()  {
		removeDialog(DIALOG_LOAD);
	}
	
	/**
	 * onPreExecute shows the uploading dialog, doInBackground runs the uploader, and onPostExecute
	 * hides the dialog and reports the result. m_Uploaded is written in the background and read
	 * after it, relying on AsyncTask's ordering between those two steps.
	 */
	private class UploadPanoramaTask extends AsyncTask<Object, Object, Object> {
		boolean m_Uploaded = false;
		protected void onPreExecute() {
			super.onPreExecute();
			createLoadDialog(getString(R.string.photaf_uploading));
		}

		protected Object doInBackground(Object... params)
		{
			try{
				PanoramaUploader panoramaUploader = new PanoramaUploader();
				// Passes the activity as context. Any exception counts as a failed upload.
				m_Uploaded = panoramaUploader.uploadFile(m_UploadFilePath, m_Caption, m_HasGeoPoint, m_Longitude, m_Latitude, UploadPhotoActivity.this, null).uploaded;
			}catch (Exception e){
				m_Uploaded = false;
			}
			return null;
		}


		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			hideLoadDialog();
			// Chooses the success or error dialog from the background result.
			if(m_Uploaded){
				showDialog(DIALOG_UPLOAD_SUCCESS);
			}else{
				showDialog(DIALOG_UPLOAD_ERROR);
			}
		}
	}
}
