/*
 * Posts a panorama to the user's Facebook feed. onCreate either restores a saved session through
 * SessionStore or runs the authorize dialog, and on success calls startFacebookTask, which starts
 * FacebookWallPostAsyncTask at most once per activity instance. The task's background step takes
 * the panorama id in one of two ways: in webView mode it reads the filename extra as an existing
 * id, and otherwise it uploads the stitched HD file through PanoramaUploader. It then builds the
 * feed parameters from that id. Progress passes from publishProgress into a shared progress
 * dialog, and onPostExecute opens the feed dialog, whose outcome shows a success or error alert
 * that finishes the activity.
 */
package com.quarirex.photaf.ui.actions.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quarirex.photaf.ui.actions.upload.PanoramaUploader;
import com.quarirex.photaf.utils.PhotoStorage;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

import obg1.Photaf.R;

public class FacebookActivity extends Activity {

	
	/*******************
	 * 	FACEBOOK
	 ****************/
	
	protected final String TAG = "FacebookActivity";
	protected final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Empty array, so authorize in onCreate names no extra permissions.
	 */
	protected final String[] APP_PERMISSIONS = new String[0];
	
	

	
	/**
	 * Created during field initialization, so it exists before onCreate; its token and expiry are
	 * what SessionStore reads and writes.
	 */
	protected Facebook m_FaceBook = new Facebook(APP_ID);
	
	 // Instance variable
	 protected boolean syncFlag = false;
	 /**
	  * Holds a file name passed to PhotoStorage for upload or, when m_WebView is true, the
	  * panorama id as decimal text; outside webView mode it is also the post name.
	  */
	 protected String m_Filename = "";
	 protected String m_Caption = "";
	 /**
	  * True when the intent marks the panorama as already in the gallery; then nothing is uploaded
	  * and m_Caption becomes the post name.
	  */
	 protected boolean m_WebView=false;
	 
	 /**
	  * Kept so onDestroy can cancel it; null until startFacebookTask runs.
	  */
	 FacebookWallPostAsyncTask mFaceBookTask;

	 
	 /**
	  * Assigned only when DIALOG_LOAD is created; setLoadDialogProgress ignores updates while it
	  * is null.
	  */
	 ProgressDialog m_ProgressDialog = null;
		/**
		 * Managed-dialog ids passed to showDialog and removeDialog.
		 */
		public final int DIALOG_LOAD = 1;
		public final int DIALOG_UPLOAD_ERROR = 2;
		public final int DIALOG_UPLOAD_SUCCESS = 3;
		
		/**
		 * Set by createLoadDialog before showDialog so onCreateDialog and onPrepareDialog can read
		 * it, and reused by every progress update.
		 */
		private String m_LoadMessage = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	// Missing extras give null strings, and webView defaults to false.
    	m_Filename = getIntent().getStringExtra("filename");
    	m_WebView = getIntent().getBooleanExtra("webView", false);
    	m_Caption = getIntent().getStringExtra("caption");
    	
    	Log.d(TAG, "filename = " + m_Filename);

        // restore copies the stored token and expiry into m_FaceBook and reports whether that
        // session is valid; only an invalid one triggers the login dialog.
        if (!SessionStore.restore(m_FaceBook, this)) {
            
            m_FaceBook.authorize(this, APP_PERMISSIONS, new Facebook.DialogListener() {

                public void onComplete(Bundle values) {                         
                    // Persisting the new token lets a later launch skip authorization.
                    SessionStore.save(m_FaceBook, FacebookActivity.this);
                   startFacebookTask();
                }
                
                public void onFacebookError(FacebookError e) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.photaf_facebook_error)+e.getMessage(), Toast.LENGTH_SHORT)
                         .show();
                    
                    // A failed or cancelled login finishes the activity without posting.
                    finish();
                }
                
                public void onError(DialogError e) {
                    Toast.makeText(getApplicationContext(),
                    		getString(R.string.photaf_facebook_error)+e.getMessage(), Toast.LENGTH_SHORT)
                         .show();
                    
                    finish();
                }

                public void onCancel() {
                	
                    finish();
                }
            });

        }
        else {
        	// A valid stored session posts straight away.
        	startFacebookTask();
        }
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
     super.onActivityResult(requestCode, resultCode, data);
     // Hands results back to the SDK so an authorize flow returning through onActivityResult can
     // reach its DialogListener.
     m_FaceBook.authorizeCallback(requestCode, resultCode, data);
    }
    
    
    public void startFacebookTask() {

        // The check and set share the activity's lock so concurrent calls start one task; syncFlag
        // is never reset, so later calls on this instance do nothing.
        synchronized (this) {
            if (!syncFlag) {
                // Start the task
                mFaceBookTask = new FacebookWallPostAsyncTask();
                mFaceBookTask.execute("FacebookTest");
                syncFlag = true;
            }
        }

    }
    

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // A cancelled task does not reach the dialog code in onPostExecute, which checks
        // isCancelled.
        if (null != mFaceBookTask) {
        	mFaceBookTask.cancel(true);
        }
    }

    

	/**
	 * Dialog functionality
	 */
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    super.onPrepareDialog(id, dialog);

	    // Managed dialogs are reused, so the message is refreshed here to show the text of the
	    // latest createLoadDialog call.
	    switch(id) 
	    {
	        case DIALOG_LOAD:
	            // just before the dialog is shown
	       		((ProgressDialog)dialog).setMessage(m_LoadMessage);
	            break;
	    }
	}
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;
        switch(id) {
        case DIALOG_LOAD:
            // Horizontal style shows the task's 0 to 100 values as a bar; not cancelable, so the
            // user cannot dismiss it during the upload.
            m_ProgressDialog = new ProgressDialog(this);
            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_ProgressDialog.setMessage(m_LoadMessage);
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();
            dialog = m_ProgressDialog;
            break;
        case DIALOG_UPLOAD_ERROR:
        	// The alerts are built, shown and returned so the activity manages them under their
        	// ids.
        	return createUploadErrorDialogBuilder().show();
        case DIALOG_UPLOAD_SUCCESS:
        	return createUploadSuccessDialogBuilder().show();
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * The message is stored first because showDialog calls onCreateDialog or onPrepareDialog,
     * which read m_LoadMessage.
     */
    public synchronized void createLoadDialog(String message)
    {
		m_LoadMessage = message;
		showDialog(DIALOG_LOAD);
    }
    
    public synchronized void setLoadDialogProgress(int value, String message)
    {
		if (m_ProgressDialog != null)
		{
    		m_ProgressDialog.setProgress(value);
    		m_ProgressDialog.setMessage(message);
		}
    }
    
    public synchronized void hideLoadDialog()
    {
		// removeDialog drops the cached dialog, so the next createLoadDialog builds a fresh one.
		removeDialog(DIALOG_LOAD);
    }

    public AlertDialog.Builder createUploadErrorDialogBuilder()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.photaf_upload_error)
    	.setCancelable(false)
    	.setTitle(getString(R.string.photaf_upload_error_title))
    	.setIcon(R.drawable.menu_load)
    	.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// Dismissing the error alert ends the activity.
    			finish();
    		}
    	});
    	
    	return builder;
    }

    public AlertDialog.Builder createUploadSuccessDialogBuilder()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.photaf_upload_succses_fb)
    	.setCancelable(false)
    	.setTitle(getString(R.string.photaf_upload_succses_title_fb))
    	.setIcon(R.drawable.menu_load)
    	.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			finish();
    		}
    	});
    	
    	return builder;
    }
    
    /**
     * Keeps the session's token and expiry in a private preferences file named by KEY.
     */
    public static class SessionStore {
        private static final String TOKEN = "access_token";
        private static final String EXPIRES = "expires_in";
        private static final String KEY = "facebook-session";

        public static boolean save(Facebook session, Context context) {
            SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            editor.putString(TOKEN, session.getAccessToken());
            editor.putLong(EXPIRES, session.getAccessExpires());
            // commit writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }

        public static boolean restore(Facebook session, Context context) {
            SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            // A missing entry gives a null token, and isSessionValid is false for a null token, so
            // a first launch always authorizes.
            session.setAccessToken(savedSession.getString(TOKEN, null));
            session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
            return session.isSessionValid();
        }

        /**
         * After clearing, the next restore fails and onCreate asks for login again.
         */
        public static void clear(Context context) {
            SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        }
    }
    

    private class FacebookWallPostAsyncTask extends AsyncTask<String, Integer, String[]> {

		/**
		 * Written in doInBackground and read in onPostExecute, where its uploaded flag decides
		 * whether the feed dialog opens.
		 */
		PanoramaUploader.UploadResult mUploadResult = null;
		/**
		 * Stays null unless doInBackground gets far enough to build the feed parameters.
		 */
		Bundle mBundleParamas = null;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		mBundleParamas = null;
    		// Runs on the UI thread before doInBackground, so the progress dialog exists before
    		// the first update.
    		createLoadDialog(getString(R.string.photaf_uploading));
    	}
    	
        @Override
        protected String[] doInBackground(String... params) {
            // Slot 0 holds the "me" response and slot 1 a failure marker; onPostExecute decides
            // from mUploadResult instead of these.
            String[] toReturn = new String[2];

            Log.d(TAG, "Non-Main Thread: processing " + params[0]);
            publishProgress(0);
            try {
				// The response is only logged; an I/O error leaves toReturn[0] null and the task
				// continues.
				toReturn[0] = m_FaceBook.request("me");
			} 
            catch (MalformedURLException e) 
            {
				e.printStackTrace();
			} 
            catch (IOException e) 
            {
				e.printStackTrace();
			}
            Log.d(TAG, String.valueOf(toReturn[0]));
            
            int panoramaId = -1;

            // Progress values are fixed checkpoints, not measured upload progress.
            publishProgress(10);
            publishProgress(20);
            if (m_WebView)
            {
            	// The filename extra must be decimal text here, for example "1234" gives
            	// panoramaId 1234.
            	panoramaId = Integer.parseInt(m_Filename);
            	mUploadResult = new PanoramaUploader.UploadResult(); // already in the gallery: nothing to upload
            }
            else
            {
    			try {
    				PanoramaUploader uploader = new PanoramaUploader();
    				String filePath=PhotoStorage.getStitchedFilePathHd(m_Filename);
    				PanoramaUploader.IntHolder panoId = new PanoramaUploader.IntHolder();

    				// The gallery id comes back through the IntHolder, while the returned result
    				// carries the uploaded flag.
    				mUploadResult = uploader.uploadFile(filePath, m_Filename, false, 0.0, 0.0, FacebookActivity.this, panoId);
    				panoramaId = panoId.value;
    			} 
    			catch (Exception e) {

    				// Any exception marks the result failed and sets the id to -1, so the check
    				// below returns early.
    				if (mUploadResult != null)
    				{
    					mUploadResult.uploaded = false;
    				}
    				panoramaId = -1;
    			}
    			
    			// A null result or uploaded == false ends the task here, and onPostExecute then
    			// shows the error alert.
    			if (mUploadResult == null || mUploadResult.uploaded == false)
    			{
    				toReturn[1] = "Bah!!";
    				return toReturn;
    			}
            }
            
            publishProgress(30);
            publishProgress(40);
            
            // -1 is the failure value; it stops the post when no id was produced.
            if (panoramaId == -1)
            {
            	if (mUploadResult != null)
	            {
            		mUploadResult.uploaded = false;
	            }
            	toReturn[1] = "Bah!!";
				return toReturn;
            }
            
            publishProgress(50);
		
		
            publishProgress(60);
            
            
            // The feed links are built from the panorama id.
            mBundleParamas = new Bundle();
            // The session token is sent explicitly with the feed parameters.
            mBundleParamas.putString("access_token", m_FaceBook.getAccessToken());
            if (m_WebView)
            {
            	mBundleParamas.putString("name", m_Caption);
            }
            else
            {
            	mBundleParamas.putString("name", m_Filename);
            }
            
            // Both link and picture embed the id; for id 42 the link ends with PanoramaId=42 and
            // the picture with gallery/42.jpg.
            mBundleParamas.putString("link", "https://www.pano-gallery.example/index.php?PanoramaId=" + panoramaId);
            mBundleParamas.putString("caption", "https://www.pano-gallery.example");
            mBundleParamas.putString("description", "Taken with PanoCam THD Panorama for Android");
            mBundleParamas.putString("picture", "https://www.pano-gallery.example/gallery/" + panoramaId + ".jpg");
            mBundleParamas.putString("source", "https://www.pano-gallery.example/panorama.swf?panoSrc=https://www.pano-gallery.example/thumb_pano.php?url=gallery/" + panoramaId + ".jpg&sharpen=1");
            
            publishProgress(70);
            publishProgress(80);
            publishProgress(90);
            
			if (mUploadResult != null)
			{
				// uploaded becomes true only here, after the bundle is built, so onPostExecute
				// never opens the feed dialog without parameters.
				mUploadResult.uploaded = true;
			}
			
			publishProgress(100);
            
            return toReturn;
        }
        
        @Override
        // The onProgressUpdate handler is invoked after any publishProgress call. It runs on the UI thread, so it can access widgets. 
        protected void onProgressUpdate(Integer... values) {
            // This is still the main thread here
            Log.d("FacebookTest", "Wall post progress: " + String.valueOf(values[0]) + "%");

            // Passes the current load message again, so only the bar changes.
            setLoadDialogProgress(values[0], m_LoadMessage);
        }
        
        // This method receives the return value of doInBackground.
        // It runs on the UI thread, so it can show the feed dialog.
        @Override
        protected void onPostExecute(String[] result) {
        	super.onPostExecute(result);
        	
            if (!isCancelled()) {
            	hideLoadDialog();
            	if (mUploadResult!= null && mUploadResult.uploaded)
            	{
            		// The feed dialog opens on the UI thread with the parameters built in the
            		// background.
            		m_FaceBook.dialog(FacebookActivity.this, "feed", mBundleParamas, new Facebook.DialogListener() {

	                    public void onComplete(Bundle values) {                         
	                        // A completed dialog without post_id counts as a failed post.
	                        if (values.containsKey("post_id"))
	                        {
	                        	showDialog(DIALOG_UPLOAD_SUCCESS);
	                        }
	                        else
	                        {
	                        	showDialog(DIALOG_UPLOAD_ERROR);
	                        }
	                    }
		
	                    public void onFacebookError(FacebookError e) {
	                    	showDialog(DIALOG_UPLOAD_ERROR);
	                    }
		
	                    public void onError(DialogError e) {
	                    	showDialog(DIALOG_UPLOAD_ERROR);
	                    }
		
	                    public void onCancel() {
	                    	// Cancelling the feed dialog leaves without showing an alert.
	                    	finish();
	                    }
	                });
            	}
            	else
            	{
            		// Reached when the upload failed or no panorama id was available.
            		showDialog(DIALOG_UPLOAD_ERROR);
            	}
            }
        }
    }
}
