/*
 * Shows progress while a bound StitchingService stitches a panorama, then offers to rename the
 * result and opens the viewer. onCreate starts and binds the service. Once connected,
 * handleStitchingCommand reads the launch extras into a StitchConfiguration and either queues a
 * new stitch or, for a resume, reattaches to the running one or goes straight to the viewer. The
 * service reports back through onPreExecute, progressCallback and onPostExecute. Two timers drive
 * an elapsed-time label and a pair of rotating tip texts. onPause detaches from the service and
 * onResume reattaches.
 */
package com.quarirex.photaf.ui.stitching;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.util.Timer;
import java.util.TimerTask;

import obg1.Photaf.R;

public class StitchPanoramaActivity extends Activity
{
	TextView	m_TextViewTimer;
	TextView	m_TextViewProgress;
	/**
	 * Main-thread handler used by progressCallback, so progress can be reported from other
	 * threads.
	 */
	Handler		m_Handler				= new Handler();
	PhotafSettings m_Settings;
	StitchConfiguration m_StitchConfiguration = new StitchConfiguration();
	PowerManager.WakeLock	m_WakeLock;
	/**
	 * mTimer drives the once-per-second elapsed-time update and mTimerTips the tip rotation; both
	 * are cancelled for good in onDestroy.
	 */
	Timer mTimer = new Timer();
	Timer mTimerTips = new Timer();
	/**
	 * Index 0 to 4 of the tip last shown; mFirstTextTip tells which of the two text views holds
	 * it.
	 */
	int mCurrentTip = 0;
	boolean mFirstTextTip = true;
	AlphaTextView mTipsTextView1;
	AlphaTextView mTipsTextView2;	
	/**
	 * Both tip views share these two animations, set up in onCreate with a 1000 ms duration and
	 * fill-after so each view keeps its end alpha.
	 */
	final Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);
	final Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
	boolean m_Restitch = false;
	/**
	 * Replaced in onCreate by the resource string; the format takes the elapsed seconds as its one
	 * integer argument.
	 */
	String mElapsedTimeString = "Elapsed Time: %d Seconds";
	
	StitchingService mStitchingService;
	
	ServiceConnection mServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceDisconnected ( ComponentName className )
        {
    		// Same lock as onResume and onPause take, so they never see a half-cleared
    		// reference.
    		synchronized ( StitchPanoramaActivity.this )
    		{
                mStitchingService = null;        			
    		}
			mBound = false;
			// The rename dialog still needs this activity, so it stays open while that dialog is
			// up; otherwise it closes.
			if ( mShowingRenameDialog )
				return;
			finish();
        }

        @Override
        public void onServiceConnected ( ComponentName className, IBinder service )
        {
            // Assigned before handleStitchingCommand runs, since that method calls the service
            // with no null check.
            mStitchingService = ((StitchingService.LocalBinder)service).getService();
			mBound = true;
            handleStitchingCommand();
        }
    };
    
    /**
     * Tells onDestroy whether unbindService must be called.
     */
    boolean mBound = false;
	boolean mStitchedCalled = false;
	Handler mHandler = new Handler();
	/**
	 * Milliseconds since the service's start time, written on the timer thread and read on the
	 * main thread.
	 */
	long mElapsedTime = 0;
	
	Runnable mUpdateTime = new Runnable()
	{
	    @Override
		public void run()
	    {
			// Integer division drops the fraction, e.g. 12999 ms shows as 12 seconds.
			m_TextViewTimer.setText( String.format( mElapsedTimeString, mElapsedTime / 1000 ) );
		}	        
	};
	
	/**
	 * Runs on the Timer's own thread, so it only computes the time and posts the text update to
	 * the main thread; before the service is bound the previous value is shown again.
	 */
	class UpdateTimeTask extends TimerTask
	{
		@Override
		public void run()
		{
			if ( mStitchingService != null )
			{
				long startTime = mStitchingService.getStartTime();
				mElapsedTime = System.currentTimeMillis() - startTime;
			}
			
			mHandler.post( mUpdateTime );
		}
	}

	UpdateTimeTask mUpdateTimeTask;	
	/**
	 * Set once the stitch completes so onResume no longer schedules the timers.
	 */
	boolean mFinishedStitching = false;
	final long SWITCH_TEXT_INTERVAL = 4500;
	
	class UpdateTipsTask extends TimerTask
	{
		@Override
		public void run()
		{
			mHandler.post( mUpdateTips );
		}
	}
	
	UpdateTipsTask mUpdateTipsTask;
	
	Runnable mUpdateTips = new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips which view gets the new tip and advances the index, wrapping 4 back
			// to 0. From the start state (index 0, first view), the first tick writes tip 2 into
			// the second view, which fades in while the first fades out.
			mFirstTextTip = !mFirstTextTip;
			mCurrentTip += 1;
			if ( mCurrentTip > 4 )
				mCurrentTip = 0;
			
			AlphaTextView	tempTextView = mTipsTextView1;
			if ( !mFirstTextTip )
				tempTextView = mTipsTextView2;
				
			
			switch ( mCurrentTip )
			{
				case 0:
				{
					tempTextView.setText( R.string.photaf_tip1 );
					break;
				}
				case 1:
				{
					tempTextView.setText( R.string.photaf_tip2 );
					break;
				}
				case 2:
				{
					tempTextView.setText( R.string.photaf_tip3 );
					break;
				}
				case 3:
				{
					tempTextView.setText( R.string.photaf_tip4 );
					break;
				}
				case 4:
				{
					tempTextView.setText( R.string.photaf_tip5 );
					break;
				}
			}
				
			// Animation.cancel exists only from API level 8, so older releases use reset to stop
			// any fade still running.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
			{
				mFadeIn.cancel();
				mFadeOut.cancel();
			}
			else
			{
				mFadeIn.reset();
				mFadeOut.reset();				
			}
			
			mTipsTextView1.clearAnimation();
			mTipsTextView2.clearAnimation();
			mTipsTextView1.setAlpha( 1.0f );
			mTipsTextView2.setAlpha( 1.0f );			

			if ( !mFirstTextTip )
			{
				mTipsTextView2.startAnimation( mFadeIn );
				mTipsTextView1.startAnimation( mFadeOut );
			}
			else
			{
				mTipsTextView1.startAnimation( mFadeIn );
				mTipsTextView2.startAnimation( mFadeOut );				
			}
				
		}
    };

	@Override
	public void onCreate( Bundle icicle )
	{
		Debug.d( "StitchPanoramaActivity onCreate" );
		
		mElapsedTimeString = getString( R.string.photaf_elapsed_time );
		
		Intent serviceIntent = new Intent( this, StitchingService.class );
		// Starting the service as well as binding keeps it alive after this activity unbinds, so a
		// stitch can go on in the background.
		this.startService( serviceIntent );

		PowerManager pm = (PowerManager) getSystemService( POWER_SERVICE );
		if ( pm != null )
		{
			// Held only between onResume and onPause, keeping the screen on, dimmed, while
			// progress is shown.
			m_WakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "Photaf" );
		}

		m_Settings = new PhotafSettings( this );

		super.onCreate( icicle );
		setContentView( R.layout.stitch );

		mTipsTextView1 = (AlphaTextView) findViewById( R.id.textViewTips1 );
		mTipsTextView2 = (AlphaTextView) findViewById( R.id.textViewTips2 );

		// The first tip view starts at alpha 1 and the second at 0, matching mFirstTextTip
		// starting true.
		mTipsTextView1.setAlpha( 1.0f );
		mTipsTextView2.setAlpha( 0.0f );

		mFadeOut.setFillAfter( true );
		mFadeIn.setFillAfter( true );
		mFadeOut.setDuration( 1000 );
		mFadeIn.setDuration( 1000 );
		
		m_TextViewTimer = (TextView) findViewById( R.id.TextViewTimer );
		m_TextViewProgress = (TextView) findViewById( R.id.TextViewProgress );

		// The flow goes on in onServiceConnected, which calls handleStitchingCommand once the
		// service is bound.
		bindService( serviceIntent, mServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT );		
	}

	/**
	 * Called only after the service is bound. Keys missing from the extras leave the
	 * configuration's defaults in place.
	 */
	protected void handleStitchingCommand()
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if ( extras != null )
		{
			if ( extras.containsKey( "restitch" ) )
			{
				m_Restitch = extras.getBoolean( "restitch" );
			}

			if ( extras.containsKey( "m_CurrentBitmapIndex" ) )
			{
				m_StitchConfiguration.m_CurrentBitmapIndex = extras.getInt( "m_CurrentBitmapIndex" );
			}
			if ( extras.containsKey( "m_FolderName" ) )
			{
				m_StitchConfiguration.m_FolderName = extras.getString( "m_FolderName" );
			}
			if ( extras.containsKey( "m_PanoramaCoverage" ) )
			{
				m_StitchConfiguration.m_PanoramaCoverage = extras.getFloat( "m_PanoramaCoverage" );
			}

			if ( extras.containsKey( "m_Angle" ) )
			{
				m_StitchConfiguration.m_Angle = extras.getFloat( "m_Angle" );
			}

			// GPS counts only when both coordinates are present; one alone means no fix.
			if ( extras.containsKey( "m_Latitude" ) && extras.containsKey( "m_Longitude" ) )
			{
				m_StitchConfiguration.m_HasGps = true;
				m_StitchConfiguration.m_Latitude = extras.getDouble( "m_Latitude" );
				m_StitchConfiguration.m_Longitude = extras.getDouble( "m_Longitude" );
			}
			else
				m_StitchConfiguration.m_HasGps = false;

			// A resume reconnects to an existing stitch instead of queuing a new one. An idle
			// service means the stitch has already finished, so the viewer opens at once; it also
			// opens if the service refuses the attach.
			if ( extras.getBoolean( "resume", false ) )
			{
				if ( mStitchingService.isIdle() )
				{
					mStitchingService.clearNotifications();
					viewStitchedPanorama();
				}
				else
				{
					if ( !mStitchingService.attachStitchPanoramaActivity( this ) )
					{
						viewStitchedPanorama();
					}
				}
			}
			else
			{
				stitchPanorama();
			}
		}
		else
		{
			// With no extras there is nothing to stitch, so the main menu is shown, unless the
			// rename dialog is open.
			if ( !mShowingRenameDialog )
			{
				startActivity( new Intent( this, MainMenuActivity.class ) );
				finish();
			}
		}
	}
	
	private void stitchPanorama()
	{
		// Keeps the same configuration from being queued twice if the service reconnects and this
		// runs again.
		if ( !mStitchedCalled )
		{
			mStitchedCalled = true;
			mStitchingService.addToQueue( m_StitchConfiguration, this );
		}
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Debug.d( "StitchPanoramaActivity onDestroy" );
		// Timer.cancel ends each timer thread for good.
		mTimer.cancel();
		mTimerTips.cancel();

		if ( mBound )
		{
			unbindService( mServiceConnection );
			mBound = false;
		}
	}
			
	@Override
	protected void onResume()
	{
		super.onResume();

		if ( m_WakeLock != null )
			m_WakeLock.acquire();
		
		// A cancelled TimerTask can't be rescheduled, so fresh tasks are made on each resume. Time
		// updates start at once and repeat every second; tips first switch after 4500 ms, then
		// every 4500 ms.
		if ( !mFinishedStitching )
		{
			mUpdateTimeTask = new UpdateTimeTask();
			mTimer.scheduleAtFixedRate( mUpdateTimeTask, 0, 1000 );
			
			mUpdateTipsTask = new UpdateTipsTask();
			mTimerTips.scheduleAtFixedRate( mUpdateTipsTask, SWITCH_TEXT_INTERVAL, SWITCH_TEXT_INTERVAL );
		}

		synchronized ( this )
		{
			if ( mStitchingService != null )
			{
				// An idle service on resume means the stitch ended while paused, so the activity
				// detaches and opens the viewer.
				if ( mStitchingService.isIdle() )
				{
					mStitchingService.attachStitchPanoramaActivity( null );
					viewStitchedPanorama();
				}
				else
				{
					// Reattaches only after onPause has detached this activity.
					if ( mWasDetached )
					{
						mStitchingService.attachStitchPanoramaActivity( this );
						mWasDetached = false;
					}
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if ( m_WakeLock != null )
			m_WakeLock.release();
		
		// Set to null so onPostExecute sees the tasks as already stopped.
		if ( mUpdateTimeTask != null )
		{
			mUpdateTimeTask.cancel();	
			mUpdateTimeTask = null;
		}
		if ( mUpdateTipsTask != null )
		{
			mUpdateTipsTask.cancel();		
			mUpdateTipsTask = null;
		}
		
		synchronized ( this )
		{
			if ( mStitchingService != null )
			{
				mStitchingService.removeStitchPanoramaActivity( this );
				// Remembered so onResume reattaches this activity.
				mWasDetached = true;
			}
		}
	}

	public void onPreExecute()
	{
		m_TextViewProgress.setText( "0%" );
	}

	boolean mWasDetached = false;
	/**
	 * Safe to call off the main thread, since the text is set in a runnable posted to the main
	 * handler; progress 42 shows "42%".
	 */
	public void progressCallback( final int progress )
	{
		m_Handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				m_TextViewProgress.setText( progress + "%" );
			}
		} );
	}

	/**
	 * Stops the clock so the message shows the time at completion, e.g. 83500 ms reads as 83
	 * seconds. mFinishedStitching keeps later resumes from restarting the timers.
	 */
	public void onPostExecute( Object object )
	{
		if ( mUpdateTimeTask != null )
		{
			mUpdateTimeTask.cancel();	
			mUpdateTimeTask = null;
		}
		mFinishedStitching = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this ).setMessage( String.format( getString( R.string.photaf_stitch_complete ), mElapsedTime / 1000 ) ).setIcon( R.drawable.menu_about )
				.setCancelable( false ).setTitle( getString( R.string.photaf_stitch_complete_title ) ).setPositiveButton( getString( R.string.photaf_ok ),
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							// A restitch keeps its existing folder name, so no rename is offered.
							if ( m_Restitch )
								viewStitchedPanorama();
							else
								showDialog( DIALOG_RENAME_PANORAMA );
						}
					} );

		if ( mStitchingService != null )
			mStitchingService.clearNotifications();

		// Set before showing, so a service disconnect or the missing-extras path won't close the
		// activity under the dialog.
		mShowingRenameDialog = true;
		builder.show();
	}

	public final int	DIALOG_RENAME_PANORAMA	= 1;

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		// Runs each time a managed dialog is shown, so the rename field is reset to the current
		// folder name and fully selected.
		switch ( id )
		{
			case DIALOG_RENAME_PANORAMA:
				EditText fl = (EditText) dialog.findViewById( R.id.EditTextFileName );
				fl.setText( m_StitchConfiguration.m_FolderName );
				fl.selectAll();

				break;
		}
	}

	public final int	DIALOG_INVALID_NAME	= 2;

	boolean mShowingRenameDialog;
	
	@Override
	protected Dialog onCreateDialog( int id )
	{
		// builder.show() both creates and shows each dialog; the returned dialog is handed to the
		// managed-dialog system, which reuses it on later showDialog calls.
		AlertDialog alert = null;
		switch ( id )
		{
			case DIALOG_INVALID_NAME:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle( getString( R.string.photaf_rename_error_dialog_title ) );
				builder.setMessage(getString(R.string.photaf_rename_error_dialog) );
				builder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener()
				{
					// No action; OK only dismisses the error.
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
				
				alert = builder.show();
			}
			break;
			case DIALOG_RENAME_PANORAMA:
				{
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder( this );

					builder.setTitle( getString( R.string.photaf_rename_stitch_dialog_title ) );

					LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
					LinearLayout layout = (LinearLayout) inflater.inflate( R.layout.new_panorama, null );

					final EditText input = (EditText) layout.findViewById( R.id.EditTextFileName );

					builder.setIcon( R.drawable.icon_create );
					builder.setView( layout );
					builder.setCancelable(false);

					input.setText( m_StitchConfiguration.m_FolderName );
					input.selectAll();
					
					builder.setPositiveButton( getString( R.string.photaf_ok ), new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
							String newFileName = input.getText().toString();
							// Renames only when the name changed and the old name is not empty. If
							// the new name is not valid, the target exists or the rename fails, the
							// old name is kept. The viewer opens in every case, using whichever name
							// is current.
							if ( !newFileName.equals( m_StitchConfiguration.m_FolderName ) && !m_StitchConfiguration.m_FolderName.equals( "" ) )
							{
								if ( PhotoStorage.isFilenameValid( newFileName ) )
								{
									if ( !PhotoStorage.folderExists( newFileName ) )
									{
										if ( PhotoStorage.renameFolder( m_StitchConfiguration.m_FolderName, newFileName, StitchPanoramaActivity.this ) )
									        m_StitchConfiguration.m_FolderName = newFileName;
										else
										{
											showDialog( DIALOG_INVALID_NAME );
										}
									}
									else
									{
										showDialog( DIALOG_INVALID_NAME );
									}
								}
								else
								{
									showDialog( DIALOG_INVALID_NAME );
								}
							}
							

							viewStitchedPanorama();
						}
					} ).setNegativeButton( getString( R.string.photaf_cancel ), new DialogInterface.OnClickListener()
					{
						// Cancel keeps the old name and opens the viewer.
						public void onClick( DialogInterface dialog, int whichButton )
						{
							/* Cancel...*/
							viewStitchedPanorama();
						}
					} );

					alert = builder.show();
				}
				break;
			default:
				return super.onCreateDialog( id );
		}

		return alert;
	}

	/**
	 * Opens the viewer on the stitched folder, finishes this activity and clears the service's
	 * notification for this stitch.
	 */
	protected void viewStitchedPanorama()
	{
		Intent intent;
		
		int hasMapApi = 0;
		// Probes for the maps library by class name; if it is absent the lookup throws and
		// hasMapApi stays 0.
		try
		{
			Class.forName("com.google.android.maps.MapActivity");
			hasMapApi = 1;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			hasMapApi = 0;
		}

		if ( hasMapApi != 0 )
			 intent = new Intent(this, ViewPanoramaActivity.class);
		else
			 intent = new Intent(this, ViewPanoramaActivity.class);
		
		Bundle b = new Bundle();
		b.putInt(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoad);
		b.putString( "FileName", m_StitchConfiguration.m_FolderName );
		intent.putExtras( b );

		
		// finish follows right away, so the viewer replaces this screen.
		startActivityForResult( intent, 2 );
		finish();
		if ( mStitchingService != null )
			mStitchingService.cancelNotification( m_StitchConfiguration.m_Id );
	}

	@Override
	public void onBackPressed()
	{

	}
}
