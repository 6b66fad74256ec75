/*
 * Lists the saved panoramas from PhotoStorage in a ListView and lets the user view, rename,
 * upload, share or delete one through a long-press context menu or a tap. onResume reads the
 * listing on a background thread, then posts to mHandler to build a LazyAdapter and wire the list;
 * onPause joins that thread and stops the adapter's image loader. Dialogs are requested by id
 * through the host activity's showDialog and removeDialog, and onCreateDialog builds the one for
 * each id. An upload first reads angle, coverage and coordinates from the panorama's JSON config
 * into fields, which UploadPanoramaTask then passes to PanoramaUploader.
 */
package com.quarirex.photaf.ui.actions.load;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarirex.photaf.ui.actions.FragmentDialogInterface;
import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.actions.upload.PanoramaUploader;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.AdMediationHelper;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Random;

import obg1.Photaf.R;

import org.json.JSONObject;

public class LoadPanoramaActivity extends Fragment implements FragmentDialogInterface
{
    /**
     * Set once in onCreateView and reused by setAlertFilesListView each time the adapter is
     * replaced.
     */
    ListView mListView;
    
    /**
     * Replaced on every populateAdapter call; its image loader thread is stopped before the
     * reference is dropped, both there and in onPause.
     */
    private LazyAdapter m_LazyAdapter = null;
    
    /**
     * Row to select after the list is rebuilt. viewPanoarama and the delete menu item set it; a
     * value of 0 or less leaves the list at the top.
     */
    private int m_LastPosition = -1;
    
    /**
     * Captured by the rename menu item and compared against the typed name in the rename dialog's
     * OK handler.
     */
    private String m_FileNameToRename = "";

    /**
     * Chosen when the upload caption is confirmed: the HD stitched file if it exists, else the
     * regular stitched file. UploadPanoramaTask reads it on its worker thread.
     */
    private String m_UploadFilePath;
    
    // The coordinates if taken
    double m_Longitude;
    /**
     * Meaningful only while m_HasGeoPoint is true; loadFromJsonObject sets both together.
     */
    double m_Latitude;
    
    // Degrees panorama covers
    double m_PanoramaCoverage;
    
    // Angle of direction
    double m_AngleTaken;
    
    /**
     * Drives the random choice in onActivityResult of whether to show an ad.
     */
    Random mRandom = new Random();
    
    /**
     * Host activity, cast in onAttach and cleared in onDetach, so code that runs after a detach
     * checks it for null.
     */
    PanoramasActivity mPanoramasActivity;
    
    /**
     * The messages are stored before showDialog is called because onCreateDialog reads them when
     * it builds the progress dialogs.
     */
    private String m_LoadMessage = "";
    private String m_UploadMessage = "";
    /**
     * Kept so setLoadDialogProgress can update the load dialog after onCreateDialog has created
     * it.
     */
    ProgressDialog m_ProgressDialog = null;
    ProgressDialog m_ProgressUploadDialog = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * list thread and populateAdapter post their UI work through it.
     */
    Handler mHandler = new Handler();
    /**
     * The listing that context-menu positions index into. The list thread, populateListView and
     * checkIfNoSavedFiles each overwrite it.
     */
    String[] mLoadFileNames = null;
    Toast mLongPressToast = null;
    
    /**
     * Started by populateListViewAsynch and joined, then cleared, in onPause.
     */
    Thread mPopulateListViewThread;
    
    // Ads
    AdMediationHelper mAdMediationHelper;
    
 // load file dialog consts
    public final int DIALOG_LOAD        = 0;
    /**
     * These ids go to the host activity's showDialog and removeDialog and are matched in
     * onCreateDialog.
     */
    public final int DIALOG_INVALID_NAME = 1;
    public final int DIALOG_NO_SAVED_FILES = 2;
    public final int DIALOG_UPLOAD_ERROR = 3;
    public final int DIALOG_UPLOAD_SUCCESS = 4;
    public final int DIALOG_UPLOAD = 5;
    
    /**
     * Overwritten from the upload dialog's text field before every upload.
     */
    private String m_Caption = "testa";
    
    /**
     * Reset to false at the start of every loadFromJsonObject call, so coordinates from an earlier
     * panorama are not sent with the next one.
     */
    boolean m_HasGeoPoint = false;
    
    // Context menu items IDs
    static final int CONTEXTMENU_VIEW = 0;
    /**
     * Item ids given to the context menu in populateAdapter and switched on in
     * onContextItemSelected.
     */
    static final int CONTEXTMENU_RENAME = 1;
    static final int CONTEXTMENU_UPLOAD = 2;
    static final int CONTEXTMENU_SHARE = 4;
    static final int CONTEXTMENU_DELETE = 5;
    static final int CONTEXTMENU_CANCEL = 6;
    
    /**
     * The ad helper must exist before onStart, onResume and onPause, which all call into it.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Ads
    	mAdMediationHelper = new AdMediationHelper(getActivity(), 0, "photaf");
    	mAdMediationHelper.onCreate();
    }
    

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.load, container, false);
        
        // The inflated layout's list; setAlertFilesListView later sets its divider and adapter.
        mListView = (ListView)v.findViewById(
        R.id.list);
        
        return v;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	mAdMediationHelper.onStart();
    }
    
    /**
     * Synchronous variant of the listing: it reads the saved files on the calling thread and
     * rebuilds the adapter. The delete task calls it once a file has been removed.
     */
    void populateListView()
    {
    	mLoadFileNames = PhotoStorage.getSavedFilesList();
    	
    	populateAdapter(mLoadFileNames);	
    }
    
    // Hides on screen keyboard if it's active
    protected void hideKeyboard()
	{
		// If the fragment is detached, getActivity returns null; the resulting exception is caught
		// and only logged.
		try
		{
			//Hiding the keyboard
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			if(getActivity().getCurrentFocus()!=null)
			{
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu info's position is the adapter row, used directly as an index into
        // mLoadFileNames, so the two must describe the same listing.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int pos = info.position;
        switch (item.getItemId())
        {
            case CONTEXTMENU_RENAME:
            {
            	if (pos >= 0)
            	{
                    // Stored so the rename dialog's OK handler updates the same adapter row after
                    // the rename succeeds.
                    this.m_RenamePosition = pos;
            		m_FileNameToRename = mLoadFileNames[pos];
            		showRenameDialog();
            	}
                return true;
            }
            case CONTEXTMENU_VIEW:
            {
            	// viewPanoarama itself ignores a negative position.
            	viewPanoarama(mLoadFileNames, pos);
                return true;
            }      
            case CONTEXTMENU_SHARE:
            {
            	if (pos >= 0)
            	{
            		String fileName = mLoadFileNames[pos];
            		PhotoStorage.shareImage(getActivity(), fileName);
            	}
                return true;
            }  
            case CONTEXTMENU_UPLOAD:
            {
            	// Only the caption is editable here; the file to upload comes from the selected
            	// row's name, whatever text is typed.
            	if(pos>=0) {
		    		String fileName = mLoadFileNames[pos];
		    		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		    		alert.setTitle(getString(R.string.photaf_upload_dialog_title));
		  
		    		LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		LinearLayout view;
		    		view = (LinearLayout)factory.inflate(R.layout.upload_panorama, null);
		    		
		    		final EditText input = (EditText)view.findViewById(R.id.EditTextFileName);
		    		
		    		alert.setIcon(R.drawable.icon_upload);
		    		alert.setView(view);
		    		input.setText(fileName);
		    		input.selectAll();
		    		
		    		alert.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			// Read when OK is pressed, so the caption is whatever text the field holds
		    			// at that moment.
		    			m_Caption = input.getText().toString();
		    			
		    			boolean hasFile = false;
		    			
		    			File fl;
		    	        
		    			// The HD stitched image is tried first, and the regular stitched image
		    			// only if the HD one is missing.
		    			m_UploadFilePath = PhotoStorage.getStitchedFilePathHd(fileName);
		    			
		    			String confPath = PhotoStorage.getStitchedConfigFilePath(fileName);
		    			
		    			// Fills the angle, coverage and coordinates that UploadPanoramaTask sends.
		    			// If the config file is missing or unreadable, angle and coverage keep
		    			// their previous values and no coordinates are sent.
		    			loadFromJsonObject(confPath);
		    			
		    	        // Existence is checked here rather than left to the uploader, so a missing
		    	        // image shows the error dialog before any network work starts.
		    	        fl = new File(m_UploadFilePath);
		    	        if(fl.exists())
		    	        {
		    	        	hasFile = true;
		    	        }
		    			else
		    			{
		    				m_UploadFilePath = PhotoStorage.getStitchedFilePath(fileName);
		    				fl = new File(m_UploadFilePath);
		    				if(fl.exists())
		    				{
		    					hasFile = true;
		    				}
		    			}
		    			
		    	        
		    	        // A second confirmation comes before the upload; only its OK starts
		    	        // UploadPanoramaTask, and cancel drops the upload with no message.
		    	        if(hasFile)
		    	        {
		    	        	// Show warning to user!
		    	        	
		    	        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		    	    		
		    	    		alert.setIcon(android.R.drawable.ic_dialog_alert);
		    	    		alert.setTitle(getString(R.string.photaf_dialog_upload_warning_title));
		    	    		alert.setMessage(getString(R.string.photaf_dialog_upload_warning));
		    	    		alert.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
		    	    		public void onClick(DialogInterface dialog, int whichButton) {
		    	    			// Now, upload the file!
		    	    			new UploadPanoramaTask().execute(null,null, null);
		    	    		}});
		    	    		alert.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
		    		  		   public void onClick(DialogInterface dialog, int whichButton) {}
		    		  		});
		    	    		alert.show();
		    	        }
		    	        else
		    	        {
		    	        	// Neither the HD nor the regular stitched file exists for this name.
		    	        	getActivity().showDialog(DIALOG_UPLOAD_ERROR);
		    	        }
		    		}});
		  
		    		alert.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
		    		  		   public void onClick(DialogInterface dialog, int whichButton) {}
		    		  		});
		    		alert.show();
            	}
            	else
            	{
            		// A negative position shows the same error as a missing file.
            		getActivity().showDialog(DIALOG_UPLOAD_ERROR);
            	}
                return true;
            }   
            case CONTEXTMENU_DELETE:
            {
            	// The selection moves to the row above the deleted one; for example, deleting row
            	// 4 stores 3. Deleting row 0 or 1 stores 0, which populateAdapter treats as no
            	// scroll.
            	if (pos > 0)
            	{
            		m_LastPosition = pos - 1;
            	}
            	else
            	{
            		m_LastPosition = 0;
            	}
                // deleteFileName only opens a confirmation dialog; the file is deleted later, by a
                // background task, if the user agrees.
                deleteFileName(mLoadFileNames[pos]);
                return true;
            }
            case CONTEXTMENU_CANCEL:
            {
            	// Consumes the item so no other handler sees it.
            	return true;
            }
           } 
           // Unknown item ids are not consumed, letting the host or other fragments handle them.
           return false;
        } 
    
    /**
     * Written by the rename menu item just before showRenameDialog, which reads it only from the
     * OK handler.
     */
    private int m_RenamePosition; 
    
    /**
     * Builds the rename dialog from m_FileNameToRename; it must be set before this call, or the
     * empty-name check skips the rename.
     */
    protected void showRenameDialog()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
  		alert.setTitle(getString(R.string.photaf_rename_dialog_title));
  
  		LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		LinearLayout view;
 		view = (LinearLayout)factory.inflate(R.layout.new_panorama, null);
  		
  		final EditText input = (EditText)view.findViewById(R.id.EditTextFileName);
  		
  		alert.setIcon(R.drawable.icon_create);
  		alert.setView(view);
  		input.setText(m_FileNameToRename);
  		input.selectAll();
  			
  		alert.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
  		  		   // A name equal to the current one, or an empty current name, closes the dialog
  		  		   // with no rename and no error dialog; an invalid or taken new name shows the
  		  		   // invalid-name dialog.
  		  		   public void onClick(DialogInterface dialog, int whichButton) {
  		  		   		
  		  		   		// Rename
  		  		   		String newName = input.getText().toString();
  		  		   		
  		  		   		// Check that the name is valid
  		  		   		if(!newName.equals(m_FileNameToRename) && !m_FileNameToRename.equals(""))
  		  		   		{
	  		  		   		// Check that that name is not used
			  		   		if(PhotoStorage.isFilenameValid(newName) && PhotoStorage.folderExists(newName) == false)
			  		   		{
			  		   			// On success the adapter row text is updated in place and no
			  		   			// relisting is done. If the rename fails or there is no adapter,
			  		   			// the invalid-name dialog is shown.
			  		   			if(PhotoStorage.renameFolder(m_FileNameToRename, newName, getActivity()) && m_LazyAdapter!=null)
			  		   			{
			  		   				m_LazyAdapter.updateText(m_RenamePosition, newName);
			  		   				m_LazyAdapter.notifyDataSetChanged();
			  		   				
			  		   			}
			  		   			else
			  		   			{
			  		   				getActivity().showDialog(DIALOG_INVALID_NAME);
			  		   			}
			  		   		}
			  		   		else
			  		   		{
			  		   			// Show error dialog!
			  		   			getActivity().showDialog(DIALOG_INVALID_NAME);
			  		   		}
  		  		   		}
  		  		   }
  		 		  		});
  		  		  		
  		  		  		alert.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
  		  		  		  		  		   public void onClick(DialogInterface dialog, int whichButton) {}
  		  		  		  		  		});
  		  		  		
  		  		  		alert.show();
    }
    
    /**
     * Opens the viewer for fileList[pos] and remembers pos so the list returns to that row when
     * rebuilt.
     */
    protected void viewPanoarama(String[] fileList, int pos)
    {
		if (pos >= 0)
		{
			m_LastPosition = pos;
            boolean mapsAvailable = true;
            Intent intent = null;
            try {
                // Loading the class by name only probes whether it is present; a failure is logged
                // and sets mapsAvailable to false.
                Class<?> c = Class.forName("com.google.android.maps.MapActivity");
            } catch (Exception ex) {
                mapsAvailable = false;
                ex.printStackTrace();
            }
            if (mapsAvailable) {
                intent = new Intent(this.getActivity(), ViewPanoramaActivity.class);
            } else {
                intent = new Intent(this.getActivity(), ViewPanoramaActivity.class);
            }
			Bundle b = new Bundle();
			// The viewer receives the load action code and the panorama name under the key
			// FileName.
			b.putInt(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoad);
			b.putString("FileName",fileList[pos]);            
			intent.putExtras(b);
			// Request code 2 is what onActivityResult checks before it considers showing an ad.
			startActivityForResult(intent, 2);
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// With no listing or fewer than 3 files, an ad is chosen with chance 1/4, when nextInt(4)
		// gives 0. With 3 or more files, a second draw adds nextInt(2) == 0, giving 1 - (1/2)(3/4)
		// = 5/8.
		if (requestCode == 2)
		{
			boolean isRequestTypeAd;
			int requestTypeNum = mRandom.nextInt(4);
			
			if (mLoadFileNames == null || mLoadFileNames.length < 3)
				isRequestTypeAd = (requestTypeNum == 0);
			else
				isRequestTypeAd = mRandom.nextInt(2) == 0 || (requestTypeNum == 0);

			// An ad is shown only when ads are enabled globally, the random check passed and the
			// API level is at least FROYO.
			if (SplashScreenActivity.sShowAds && isRequestTypeAd)
			{
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
				{
					mAdMediationHelper.displayAds();
				}
			}

		}
	}
	
	
	
    
    /**
     * Replaces the adapter with one for loadFileNames, then posts the list wiring to mHandler, so
     * the adapter, listeners and selection are applied on the handler's thread. The host activity
     * must be attached, since its application context builds the adapter.
     */
    protected void populateAdapter(final String[] loadFileNames)
    {
		if (m_LazyAdapter != null)
		{
			// The old loader thread is stopped first so it does not keep loading images for an
			// adapter that is being dropped.
			m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
		
		m_LazyAdapter = new LazyAdapter(mPanoramasActivity.getApplicationContext(), loadFileNames);
	
        // m_LazyAdapter is read when the runnable runs, not when it is posted, so a later
        // populateAdapter call can swap in its own adapter first.
        this.mHandler.post(new Runnable() {
            public void run() {
        		ListView list = setAlertFilesListView(m_LazyAdapter);
        		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    			{
    				@Override
    				public void onCreateContextMenu( ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo menuinfo )
    				{
    					contextmenu.setHeaderTitle(getString(R.string.photaf_context_title));
    					contextmenu.add(0, CONTEXTMENU_VIEW  , 0, getString(R.string.photaf_context_view));
    					contextmenu.add(0, CONTEXTMENU_RENAME, 0, getString(R.string.photaf_context_rename));
    					contextmenu.add(0, CONTEXTMENU_UPLOAD, 0, getString(R.string.photaf_context_upload));
    					contextmenu.add(0, CONTEXTMENU_SHARE, 0, getString(R.string.photaf_context_share));
    					contextmenu.add(0, CONTEXTMENU_DELETE, 0, getString(R.string.photaf_context_delete));
    					contextmenu.add(0, CONTEXTMENU_CANCEL, 0, getString(R.string.photaf_context_cancel));
    				}
    			});
    			// A tap uses the array this adapter was built from, captured in the closure, while
    			// the context menu indexes mLoadFileNames.
    			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					viewPanoarama(loadFileNames, position);	
    				}
    			});
    			
    			// A stored position of 0 is skipped because the list already starts at the top. A
    			// larger position is first clamped to the new count.
    			if (list != null && m_LastPosition > 0)
    			{
    				// Clamps to the last row. For example, a stored 7 with 5 rows becomes 4.
    				if (m_LastPosition >= list.getCount())
    				{
    					m_LastPosition = list.getCount() - 1;
    				}
    				list.setSelection(m_LastPosition);
    			}
            }
        });
    }

	/**
	 * Styles the single ListView and attaches the adapter; it returns the same mListView on every
	 * call.
	 */
	private ListView setAlertFilesListView(LazyAdapter adapter) 
	{
		ColorDrawable allFeed = new ColorDrawable(Color.DKGRAY);  
		mListView.setDivider(allFeed);  
		mListView.setDividerHeight(1); 
		   
		mListView.setAdapter(adapter);

		return mListView;
	}
	
	/**
	 * The message is stored before showDialog because onCreateDialog reads m_LoadMessage; without
	 * an attached activity, nothing is shown.
	 */
	public synchronized void createLoadDialog(String message)
	{
		m_LoadMessage = message;
		FragmentActivity showActivity = getActivity();
		if (showActivity != null)
			showActivity.showDialog(DIALOG_LOAD);
	}
	
	/**
	 * Has an effect only once onCreateDialog has created m_ProgressDialog; before that, the value
	 * is dropped.
	 */
	public synchronized void setLoadDialogProgress(int value)
	{
		if (m_ProgressDialog!=null)
		{
			m_ProgressDialog.setProgress(value);
		}
	}
	
	/**
	 * removeDialog discards the cached dialog, so the next showDialog(DIALOG_LOAD) builds it again
	 * with the current message.
	 */
	public synchronized void hideLoadDialog()
	{
        FragmentActivity showActivity = getActivity();
        if (showActivity != null)
            showActivity.removeDialog(DIALOG_LOAD);
	}
	
	/**
	 * The upload counterpart of createLoadDialog, feeding m_UploadMessage to onCreateDialog.
	 */
	public synchronized void createUploadDialog(String message)
	{
		m_UploadMessage = message;
        FragmentActivity showActivity = getActivity();
        if (showActivity != null)
            showActivity.showDialog(DIALOG_UPLOAD);
	}
	
	public synchronized void hideUploadDialog()
	{
		FragmentActivity showActivity = getActivity();
        if (showActivity != null)
            showActivity.removeDialog(DIALOG_UPLOAD);
	}
	
	
	
	
	/**
	 * Shows the load dialog, reads the listing on a new thread, and then hands the result back to
	 * mHandler to hide the dialog and fill the list.
	 */
	void populateListViewAsynch()
	{
		 createLoadDialog(getString(R.string.photaf_loading_images));
    	 
		 mPopulateListViewThread = new Thread(new Runnable() 
		  {
		      public void run() {

		    	  // The storage scan runs off the handler's thread; only the UI work below is
		    	  // posted back.
		    	  final String[] loadFileNames = PhotoStorage.getSavedFilesList();
		    	  mLoadFileNames = loadFileNames;
		    	  
			      mHandler.post(new Runnable() 
			      {
				        public void run() 
				        {
				        	// The dialog is hidden before the host check, so it is removed even if
				        	// the fragment was detached meanwhile.
				        	hideLoadDialog();
				        	// If the fragment was detached meanwhile, the listing is kept in
				        	// mLoadFileNames but nothing is shown.
				        	if(mPanoramasActivity!=null)
				        	{
				        		// An empty listing shows the no-files dialog through the host activity.
				        		if (loadFileNames.length == 0)
				        		{
					    			mPanoramasActivity.showDialog(DIALOG_NO_SAVED_FILES);
				        		}
				        		else
				        		{
						        	populateAdapter(loadFileNames);
						        	// Kept in a field so onPause can cancel it if the screen is
						        	// left early.
						        	mLongPressToast = Toast.makeText(mPanoramasActivity.getApplicationContext(), getString(R.string.photaf_long_press_for_options), Toast.LENGTH_LONG);
						    		mLongPressToast.show();
				        		}
				        	}
						}
				  }); 
		   }
		 });
		 mPopulateListViewThread.start();
		 
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        // The list is rebuilt on every resume, which also picks up changes made while the screen
        // was away, such as from the viewer.
        populateListViewAsynch();
        mAdMediationHelper.onResume();
    }
	
	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a PanoramasActivity.
        mPanoramasActivity = (PanoramasActivity)activity;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        mPanoramasActivity = null;
    }
    
    
    /**
     * Cancels the hint toast, blocks until the list thread has finished, and then stops the
     * adapter's image loader and drops it.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
    	if (mLongPressToast != null)
    	{
    		mLongPressToast.cancel();
    		mLongPressToast = null;
    	}
    	if (mPopulateListViewThread != null)
         {
      	    try {
      	      // wait for the other thread to finish
      	      mPopulateListViewThread.join();
      	    }
      	    catch(InterruptedException e) {
      	      e.printStackTrace();
      	    }
      	    
      	    mPopulateListViewThread = null;
         }
         
         
    	// onResume builds a new adapter, so the loader thread is stopped here rather than kept
    	// across the pause.
    	if (m_LazyAdapter != null)
    	{
    		m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
         
    	mAdMediationHelper.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
   
    
    /**
     * Intentionally empty: every dialog gets its message when onCreateDialog builds it.
     */
    @Override
    public void onPrepareDialog (int id, Dialog dialog)
    {
    }
    
    /**
     * Each case builds and shows its own dialog before returning it; an unknown id returns null.
     */
    public Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	AlertDialog.Builder builder;
    	
    	switch(id) 
    	{
    		case DIALOG_LOAD:
    		{
    			// Make sure that there is a progress bar dialog defined
    			m_ProgressDialog = new ProgressDialog(getActivity());
    			// Non-cancelable, so the spinner stays until hideLoadDialog removes it.
    			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			m_ProgressDialog.setMessage(m_LoadMessage);
    			m_ProgressDialog.setCancelable(false);
    			m_ProgressDialog.show();
    			dialog = m_ProgressDialog;
    			break;
    		}
    		case DIALOG_UPLOAD:
    		{
    			// Make sure that there is a progress bar dialog defined
    			m_ProgressUploadDialog = new ProgressDialog(getActivity());
    			// Non-cancelable; hideUploadDialog removes it when UploadPanoramaTask finishes.
    			m_ProgressUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			m_ProgressUploadDialog.setMessage(m_UploadMessage);
    			m_ProgressUploadDialog.setCancelable(false);
    			m_ProgressUploadDialog.show();
    			dialog = m_ProgressUploadDialog;
    			break;
    		}
    		case DIALOG_INVALID_NAME:
    		{
    			// A single OK button, with no retry; the user reopens the rename from the context
    			// menu.
    			builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle(getString(R.string.photaf_rename_error_dialog_title));
        		builder.setMessage(getString(R.string.photaf_rename_error_dialog));
        		builder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() 
        		{
        		     public void onClick(DialogInterface dialog, int id) {}
        		});
        		dialog = builder.show();
    			break;
    		}
    		case DIALOG_NO_SAVED_FILES:
    		{
    			// Yes hands control to the host's noSavedFiles and No finishes the host; both
    			// check the host for null because the fragment may have been detached by then.
    			builder = new AlertDialog.Builder(getActivity());
    	        builder.setMessage(this.getString(R.string.photaf_no_saved_files))
    	        .setCancelable(false)
    	        .setIcon(R.drawable.icon_upload)
    	        .setTitle(getString(R.string.photaf_dialog_no_saved_files))
    	               .setPositiveButton(getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
    	                   public void onClick(DialogInterface dialog, int id) {
    	                   	if (mPanoramasActivity != null)
    	                   	{
    	                   		mPanoramasActivity.noSavedFiles();
    	                   	}
    	                   }
    	               })
    	               .setNegativeButton(getString(R.string.photaf_no), new DialogInterface.OnClickListener() {
    	                   public void onClick(DialogInterface dialog, int id) {
    	                   	if (mPanoramasActivity != null)
    	                   	{
    	                   		mPanoramasActivity.finish();
    	                   	}
    	                   }
    	               });
    	        dialog = builder.show();
    			break;
    		}
    		case DIALOG_UPLOAD_ERROR:
    		{
    			// Built by the static helper so the same dialog can be created from any context.
    			dialog = createUploadErrorDialogBuilder(getActivity()).show();
    			break;
    		}
    		case DIALOG_UPLOAD_SUCCESS:
    		{
    			dialog = createUploadSuccessDialogBuilder(getActivity()).show();
    			break;
    		}
    		
    	}
    	
    	return dialog;
    }
    
    /**
     * Runs the upload on a worker thread between a non-cancelable progress dialog and a result
     * dialog; it reads the path, caption and coordinate fields set on the UI thread before
     * execute.
     */
    private class UploadPanoramaTask extends AsyncTask<Object, Object, Object>
    {
    	/**
    	 * Written in doInBackground and read in onPostExecute; null means the upload threw an
    	 * exception.
    	 */
    	PanoramaUploader.UploadResult mUploadResult = null;
    	
    	@Override
        protected void onPreExecute() 
    	{
        	super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner is up before any network
			// work.
			createUploadDialog(getString(R.string.photaf_uploading));		 
        }
    	@Override
        protected Object doInBackground(Object... params) 
        {
        	try 
        	{
        		PanoramaUploader panoUploader = new PanoramaUploader();
        		// Any exception from the uploader is caught below and leaves the result null,
        		// which onPostExecute reports as a failure.
        		mUploadResult = panoUploader.uploadFile(m_UploadFilePath, m_Caption, m_HasGeoPoint, m_Longitude, m_Latitude, getActivity(), null);
        	}
    		catch(Exception e) 
    		{
    			// Failed
    			mUploadResult = null;
    		}
    		return null;
        }
    	
    	@Override
        protected void onPostExecute(Object result) 
    	{
    		super.onPostExecute(result);
    		
			// Remove uploading dialog
			hideUploadDialog();
			
			// Success needs a non-null result with uploaded set; anything else takes the error
			// branch.
			if (mUploadResult != null && mUploadResult.uploaded)
			{
				// View DIALOG, unless the screen has gone meanwhile
				Activity activity = getActivity();
				if (activity != null)
					activity.showDialog(DIALOG_UPLOAD_SUCCESS);
			}
			else
			{
				Activity activity = getActivity();
				if (activity != null)
				{
					// Alert with error
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(activity);
					// The uploader's error message is appended when there is a result; after an
					// exception, that part is empty.
					builder.setMessage(activity.getString(R.string.photaf_upload_error) + "\n" + "Error Message:" + "\n" + (mUploadResult != null ? mUploadResult.errorMsg : ""))
					.setCancelable(false)
					.setTitle(activity.getString(R.string.photaf_upload_error_title))
					.setIcon(R.drawable.menu_load)
					.setPositiveButton(activity.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
					builder.show();
				}
			}
    	}
    }
    
    
    /**
     * Asks for confirmation and, on Yes, deletes the file in a background task and relists. It
     * returns false only on the early exit; otherwise it returns true once the dialog is shown,
     * before any deletion.
     */
    public boolean deleteFileName(String fileName)
    {
		 final String file_name = fileName; 
		 final AlertDialog.Builder builder;
		 
		 if (file_name == "")
			 return false;
		 builder = new AlertDialog.Builder(getActivity());
	     builder.setMessage(getString(R.string.photaf_delete_file) + ": " + file_name + "?")
	     .setCancelable(false)
	     .setTitle(getString(R.string.photaf_delete_file))
	     .setIcon(R.drawable.icon_delete)
	     .setPositiveButton(getActivity().getApplicationContext().getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	 // Declared inside the click handler so it is created only once the user confirms;
	        	 // it reuses the load dialog for its progress.
	        	 class DeleteFileTask extends AsyncTask<String, Integer, Boolean>
	        	 {
	        		 @Override
	        		 protected Boolean doInBackground(String... params) 
	        		 {
	        			 // Progress is published at 0, 50 and, after the half-second sleep, 100.
	        			 // An interrupt skips the rest but still returns true.
	        			 try {
							publishProgress(0);
							PhotoStorage.deletePhotoFile(params[0]);
							publishProgress(50);
							Thread.sleep(500);
							publishProgress(100);
		        			
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        			// The result is not checked by onPostExecute; the relisting shows what is
	        			// left on disk.
	        			return true;
	        		 }
	        		 @Override
	        		 protected void onPreExecute()
	        		 {
	        			 super.onPreExecute();
	        			// Reuses DIALOG_LOAD with a deleting message, so it shares its dialog with
	        			// the list loading.
	        			createLoadDialog(getActivity().getApplicationContext().getString(R.string.photaf_deleting_images));
	        		 }
	        		 @Override 
	        		 protected void onPostExecute(Boolean result)
	        		 {
	        			super.onPostExecute(result);
	        			hideLoadDialog();
	        			// checkIfNoSavedFiles rereads the saved list into mLoadFileNames and shows
	        			// a closing dialog when it is empty. populateListView then rebuilds the
	        			// adapter from a fresh listing. A screen that has gone meanwhile lists
	        			// again when it resumes.
	        			if (getActivity() == null)
	        				return;
	        			checkIfNoSavedFiles();
	        			populateListView();
	        		 }
	        		 @Override 
	        		 protected void onProgressUpdate(Integer... values)
	        		 {
	        			 super.onProgressUpdate(values);
	        			 int value = values[0];
	        			 // Forwards the published value to the load dialog, if onCreateDialog has
	        			 // created it.
	        			 setLoadDialogProgress(value);
	        		 }
	        	 }
	        	 // The confirmed name is passed as the task's single parameter.
	        	 new DeleteFileTask().execute(file_name);
	         }
	     })
	     .setNegativeButton(getActivity().getApplicationContext().getString(R.string.photaf_no), null);
		        	     
         // The negative button has no listener, so No just closes the dialog.
         AlertDialog alert = builder.create();
	     alert.show();
         return true;
    }
    
    /**
     * Refreshes mLoadFileNames from storage and, when nothing is left, shows a non-cancelable
     * dialog whose OK finishes the host activity.
     */
    private void checkIfNoSavedFiles()
    {
    	String[] fileList = PhotoStorage.getSavedFilesList();
    	mLoadFileNames = fileList;
    	if (fileList.length == 0)
    	{
    		final AlertDialog.Builder builder;
    		builder = new AlertDialog.Builder(getActivity());
    		builder.setMessage(getString(R.string.photaf_dialog_no_saved_files))
    		.setIcon(R.drawable.icon_delete)
    		.setCancelable(false)
    		.setTitle(getString(R.string.app_name))
    		.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				if (getActivity() != null)
    					getActivity().finish();
    			}
    		});
    		
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }
    
	/**
	 * Static, so other screens can build the same upload error dialog from any context; the caller
	 * decides when to show it.
	 */
	public static AlertDialog.Builder createUploadErrorDialogBuilder(Context context)
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.photaf_upload_error)
		.setCancelable(false)
		.setTitle(context.getString(R.string.photaf_upload_error_title))
		.setIcon(R.drawable.menu_load)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		return builder;
	}
    
	/**
	 * The success counterpart of createUploadErrorDialogBuilder, with the same non-cancelable
	 * single-button form.
	 */
	public static AlertDialog.Builder createUploadSuccessDialogBuilder(Context context)
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.photaf_upload_succses)
		.setCancelable(false)
		.setTitle(context.getString(R.string.photaf_upload_succses_title))
		.setIcon(R.drawable.menu_load)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		return builder;
	}
    
    /**
     * Reads the whole config file into one string and parses it as JSON. A missing file or invalid
     * JSON is caught and logged, leaving the angle and coverage at their previous values.
     */
    private void loadFromJsonObject(String path)
    {
    	m_HasGeoPoint = false;
    	try 
    	{
	    	File jsonFile = new File(path);
	    	FileReader filerReader = new FileReader(jsonFile);
	    	BufferedReader bufferedReader = new BufferedReader(filerReader);
	    	
	    	String jsonString = "";
	    	
	    	String tempLine = bufferedReader.readLine();
	    	
	    	while(tempLine!=null)
	    	{
	    		// Lines are joined without newlines; JSON treats line breaks between tokens as
	    		// whitespace, so the parse result is the same.
	    		jsonString += tempLine;
	    		tempLine = bufferedReader.readLine();
	    	}
	    		
	    	bufferedReader.close();
	    		
	    		
	    	// JSONObject throws if the text is not a valid object; the outer catch logs it.
	    	JSONObject json = new JSONObject(jsonString);
	    		
	    	// The value passes through float, so it keeps only float precision even though the
	    	// field is a double.
	    	m_AngleTaken = (float)json.getDouble("m_Angle");
	    	
	    	m_PanoramaCoverage = (float)json.getDouble("m_PanoramaCoverage");
	    	// Coordinates have their own try, so a config without them still keeps the angle and
	    	// coverage already read. m_HasGeoPoint is true only when both values parse.
	    	try
	    	{
	    		// If either coordinate key is missing, getDouble throws and m_HasGeoPoint stays
	    		// false, although the latitude may already have been overwritten.
	    		m_Latitude = json.getDouble("m_Latitude");
		    	m_Longitude = json.getDouble("m_Longitude");
		    	m_HasGeoPoint = true;
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    	catch(Exception e) 
    	{
    		e.printStackTrace();
    	}
    }
}
