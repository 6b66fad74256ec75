/*
 * Runs panorama stitching jobs one at a time on a worker thread inside a bound, sticky Android
 * service. addToQueue puts a StitchConfiguration and its notification builder on a queue and wakes
 * the worker. run() takes jobs off in order. It either stitches a whole folder at once through
 * stitchNormal or drives a native start/add/end session one step per job. Progress reported by the
 * native code is padded between reports by a timer on the main looper, then sent to the attached
 * StitchPanoramaActivity and the foreground notification. The queue, current job, builder and
 * screen are shared between threads under the service's monitor.
 */
package com.quarirex.photaf.stitching;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import obg1.Photaf.R;

import org.json.JSONObject;

/**
 * The service is its own worker Runnable and also the progress listener passed to every native
 * stitch call.
 */
public class StitchingService extends Service implements Runnable, ImageStitcher.ProgressUpdate  {

	/**
	 * The job the worker is running now. The progress and completion notices read it, and it stays
	 * set after the job ends.
	 */
	StitchConfiguration mCurrnetStitchConfiguration;
	NotificationCompat.Builder mCurrentNotification;
	/**
	 * The screen that receives progress and completion. addToQueue or attachStitchPanoramaActivity
	 * sets it, and it is cleared when a job finishes or the queue stops.
	 */
	StitchPanoramaActivity mStitchPanoramaActivity;
	IBinder mBinder = new LocalBinder(this);
	boolean mAllowRebind = true; // indicates whether onRebind should be used
	/**
	 * Holds the id for the next job's foreground notification, also used as its PendingIntent
	 * request code. A background session keeps one id from BG_START through BG_FINISH.
	 */
	int mNotificationId = 1;
	/**
	 * Pending jobs, each paired with the builder its notices are drawn on. The queue is only
	 * touched while holding the service's monitor.
	 */
	Queue<Pair<StitchConfiguration, NotificationCompat.Builder>> mQueue = new LinkedList<>();
	PhotafSettings mSettings;
	long mStartTime;
	
	/**
	 * stopQueue clears this, and so does an interrupt of the worker. When addToQueue finds it
	 * false, it starts a new worker thread.
	 */
	boolean mRunning = true;
	Thread mStitchingThread;
	NotificationManager mNotificationManager;
	Handler mHandler = new Handler();
	
	/**
	 * The progress shown, in percent. Between native reports FakeProgressRunnable can push it
	 * ahead, up to mNextProgress.
	 */
	float mProgress = 0;
	float mNextProgress = 0;
	/**
	 * Estimated percentage points per second, used to pad progress between native reports.
	 */
	float m_Derivetive = 1;
	float mLastProgress = 0;
	long mLastTime = 0;
	/**
	 * Both handlers are created on the thread that builds the service, which is the main thread.
	 * So padding ticks and screen callbacks run on the main looper.
	 */
	Handler mProgressFakeHandler = new Handler();
	FakeProgressRunnable mFakeProgressRunnable = new FakeProgressRunnable();
	String mLastFinishFolder = "";
	
	/**
	 * Each second, adds m_Derivetive to mProgress and reposts itself until it reaches
	 * mNextProgress, then snaps to that value. Example: starting at 40 with next 50 and a rate of
	 * 4, it shows 44, then 48, then sets 50 without another redraw.
	 */
	class FakeProgressRunnable implements Runnable {
		@Override
		public void run() {
			mProgress+=m_Derivetive;
			if (mProgress < mNextProgress){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateAllProgress();
					}			
				});
				mProgressFakeHandler.postDelayed(mFakeProgressRunnable, 1000);
			} else {
				mProgress = (int)mNextProgress;
			}
		}
	}
	
	/**
	 * onBind hands this out so that clients in the same process can call the service directly.
	 */
	public static class LocalBinder extends Binder {
		StitchingService mStitchingService;
		public LocalBinder(StitchingService mStitchingService) {
			this.mStitchingService = mStitchingService;
		}
		public StitchingService getService() {
	        // Return this instance of StitchingService so clients can call public methods
	        return mStitchingService;
	    }
	}

	@Override
	public void onCreate() {
		// The service is being created
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mSettings = new PhotafSettings(this);
		// Start the stitching
		mStitchingThread = new Thread(this);
		mStitchingThread.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
	    // returns true - onRebind should be called if any new clients connecting
		return mAllowRebind;
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The in-memory queue
	 * starts out empty again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // The service is starting, due to a call to startService()
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleanup service before destruction
		stopQueue();
		stopForeground(true);
	}
	


	/**
	 * Time of the latest addToQueue call, used for the elapsed time shown in the completion
	 * notice.
	 */
	public long getStartTime(){
		return mStartTime;
	}
	/**
	 * Queues one job and wakes the worker, restarting the worker first if it has ended. A job gets
	 * a new foreground notification unless it is a background BG_ADD or BG_CANCEL step. Those
	 * steps reuse whatever builder the worker holds at that moment, which may be null.
	 */
	public synchronized void addToQueue(StitchConfiguration stitchConfiguration, StitchPanoramaActivity stitchPanoramaActivity){
		mQueueIdle  = false;
		mStartTime = System.currentTimeMillis();
		// clean up if queue thread has finished
		if (!mRunning || mStitchingThread == null) {
			stopForeground(true);
			Debug.d("Recreathing queue Thread");
			
			mProgress = 0;
			mNextProgress = 0;
			m_Derivetive = 1;
			mLastProgress = 0;
			mLastTime = 0;
			
			mRunning = true;
			mStitchingThread = new Thread(this);
			mStitchingThread.start();
		}
		Debug.d("Adding to queue, size is:" + mQueue.size());
		// A non-null screen replaces the attached one and is told that a job is starting.
		if (stitchPanoramaActivity != null){
			// in case that the activity was in another activity and then we have connected again
			mStitchPanoramaActivity = stitchPanoramaActivity;
			mStitchPanoramaActivity.onPreExecute();
		}
		NotificationCompat.Builder builder = null;
		if (stitchConfiguration.m_BackgroundJob && 
				(stitchConfiguration.mState == BackgroundState.BG_ADD || stitchConfiguration.mState == BackgroundState.BG_CANCEL) 
				){

			mQueue.add(new Pair<>(stitchConfiguration, mCurrentNotification));
		} else {
			String ticker = getString(R.string.photaf_notification_stitching_panorama) + stitchConfiguration.m_FolderName;
		    long when = System.currentTimeMillis();
		    String channelId = createNotificationChannel();
		    builder = new NotificationCompat.Builder(this, channelId);
		    
		    builder.setSmallIcon(R.drawable.notify_icon);
		    builder.setTicker(ticker);
		    builder.setWhen(when);
		    String contentTitle = getString(R.string.photaf_stitching)+stitchConfiguration.m_FolderName+"...";
		    String contentText = getString(R.string.photaf_pending);
		    Intent notificationIntent = new Intent(this, StitchPanoramaActivity.class);
				fillExtra(notificationIntent, stitchConfiguration);
		    // Using the notification id as the request code gives each job its own PendingIntent.
		    // With one shared code, FLAG_UPDATE_CURRENT would overwrite an earlier job's extras.
		    PendingIntent contentIntent = PendingIntent.getActivity(this, mNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    builder.setOnlyAlertOnce(true);
		    builder.setOngoing(true);
		    builder.setDefaults(0);
		    builder.setContentTitle(contentTitle);
		    builder.setContentText(contentText);
		    builder.setContentIntent(contentIntent);
		    // The service goes foreground as soon as a job is queued, showing the pending text
		    // until progress arrives.
		    startForeground(mNotificationId, builder.build());
		    stitchConfiguration.m_Id = mNotificationId;
			mQueue.add(new Pair<>(stitchConfiguration, builder));
		    
		}
		// Only a standalone job, BG_FINISH or BG_CANCEL moves the id on. So a session's BG_START
		// and BG_FINISH post under the same id.
		if (stitchConfiguration.m_BackgroundJob == false || 
				(stitchConfiguration.m_BackgroundJob == true && (stitchConfiguration.mState == BackgroundState.BG_FINISH || stitchConfiguration.mState == BackgroundState.BG_CANCEL)) 
				){
			mNotificationId++;
		}
		Debug.d("After Adding to queue, size is:" + mQueue.size());
		// Wakes the worker if it is waiting in run(). Calling notify() is allowed here because
		// this method holds the monitor.
		notify();
	}

	/**
	 * Detaches only the given instance, so a closing old screen cannot detach a newer one.
	 */
	public synchronized void removeStitchPanoramaActivity(StitchPanoramaActivity stitchPanoramaActivity){
		if (stitchPanoramaActivity == mStitchPanoramaActivity){
			mStitchPanoramaActivity = null;
		}
	}

	public synchronized void cancelNotification(int notificationId){
		try {
			Debug.d("cancelNotification " + notificationId);
			mNotificationManager.cancel(notificationId);
			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearNotifications(){
		stopForeground(true);
		mNotificationManager.cancelAll();
	}
	boolean mQueueIdle = true;
	
	/**
	 * True while the worker waits on an empty queue. addToQueue clears it at once, before the
	 * worker has woken.
	 */
	public synchronized boolean isIdle(){
		return (mQueueIdle);
	}
	
	/**
	 * The interrupt breaks the worker out of wait(), which ends run(). The join gives up after 2
	 * seconds, for example while the worker is inside a native stitch. It holds no lock, as the
	 * worker needs the monitor to leave wait().
	 */
	public void stopQueue(){
		Debug.d("stopQueue");
		mRunning = false;
		if (mStitchingThread != null){
		    mStitchingThread.interrupt();
		    try {
		        mStitchingThread.join(2000);
		    } catch (Exception e){
		        e.printStackTrace();
		    }
		}
		stopForeground(true);
		mStitchPanoramaActivity = null;
		mStitchingThread = null;
	}
	
	/**
	 * Worker loop. It takes a job under the monitor and resets progress, then does the native work
	 * outside the lock, so addToQueue and progress updates are not blocked.
	 */
	@Override
	public void run() {
		Debug.d("run Queue Started");
		while (mRunning){
			try {
				StitchConfiguration stitchConfiguration = null;
				synchronized(this) {
					// Cleared each round, so a BG_ADD queued while the worker is idle carries no
					// builder.
					mCurrentNotification = null;
					while (mQueue.isEmpty()) {
						try {
							synchronized(this) {
								mQueueIdle = true;
							}
							// wait() releases the monitor so that addToQueue can enter. An
							// interrupt from stopQueue ends the worker here.
							wait();
							Debug.d("Queue Notify");
						} catch (InterruptedException e) {
							Debug.d("Queue InterruptedException");
							e.printStackTrace();
							mRunning = false;
							return;
						}
					}
					// mRunning is checked again because stopQueue may have cleared it while the
					// worker slept.
					if (mQueue.size() > 0 && mRunning) {
						synchronized(this) {
							mQueueIdle = false;
						}
						Pair<StitchConfiguration, NotificationCompat.Builder> pair = mQueue.poll();
						if (pair != null) {
							mProgress = 0;
							mNextProgress = 0;
							m_Derivetive = 1;
							mLastProgress = 0;
							mLastTime = 0;
							stitchConfiguration = pair.first;
							mCurrnetStitchConfiguration = stitchConfiguration;
							mCurrentNotification = pair.second;
						}
					} else {
						Debug.d("Queue is Empty or Running = " + mRunning);
						continue;
					}				
				}
				if (stitchConfiguration == null) {
					Debug.d("stitchConfiguration == null");
					continue;
				}
				// First guess at the rate, used until two native reports exist: 10 /
				// (m_CurrentBitmapIndex + 1). For example, 4 images give 2 points per second.
				m_Derivetive = 10.0f / (stitchConfiguration.m_CurrentBitmapIndex + 1);
				
				// we have the next task to perform
				if (stitchConfiguration.m_BackgroundJob){
					// A background session runs as separate queued steps. BG_START opens the
					// native session, each BG_ADD feeds one file, BG_FINISH writes the panorama
					// and BG_CANCEL discards it.
					if (stitchConfiguration.mState == BackgroundState.BG_START){
						ImageStitcher.stitchImagesStart(
								mSettings != null?mSettings.getDefyHack():false,
								mSettings.getMaxBlendWindow(), 
								mSettings.getNumberOfThreads(), 
								mSettings.getAdjustBrigthness(), 
								mSettings.getDeVignetting(), 
								mSettings.getLimitResolution(),
								this);
					} else if (stitchConfiguration.mState == BackgroundState.BG_ADD){
							ImageStitcher.stitchImagesAddImage(stitchConfiguration.mFileName);
					} else if (stitchConfiguration.mState == BackgroundState.BG_FINISH){
						String outImage = PhotoStorage.getStitchedFilePathHd(stitchConfiguration.m_FolderName);
						// The coverage divided by 360 is passed as the native angle argument.
						float coverage = stitchConfiguration.m_PanoramaCoverage / 360;
						String jsonFile = PhotoStorage.getStitchedConfigFilePath(stitchConfiguration.m_FolderName);
						stitchConfiguration.m_IsStitched = true;
						saveToJsonObject(jsonFile, stitchConfiguration);
						try {
								ImageStitcher.stitchImagesEnd(coverage, outImage, false);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed stitch is not stitched: no completion notice, and the JSON says so.
							stitchConfiguration.m_IsStitched = false;
							saveToJsonObject(jsonFile, stitchConfiguration);
						} finally {
							Debug.d("finishStitching");
							finishStitching();
						}
					} else if (stitchConfiguration.mState == BackgroundState.BG_CANCEL){
						try {
							// Ends the native session without output. Only the ongoing notice is
							// dropped; there is no folder scan and no onPostExecute for the
							// screen.
							ImageStitcher.stitchImagesEnd(0, "", true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							Debug.d("finishStitching");
							stopForeground(true);
						}
					}
					// Background steps never reach stitchNormal; of them, only BG_FINISH calls
					// finishStitching.
					continue; // nothing else to do
				}
			
				try {
					stitchNormal(stitchConfiguration);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed stitch is not stitched, so no completion notice is posted.
					stitchConfiguration.m_IsStitched = false;
				} finally {
					Debug.d("finishStitching");
					finishStitching();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Debug.d("finishStitching2");
				finishStitching();
			}
		}
	}
	
	/**
	 * Stitches the first m_CurrentBitmapIndex photos of the folder in one native call. The config
	 * JSON is saved before that call, and the output is tagged with GPS afterwards when the job
	 * has a position.
	 */
	protected void stitchNormal(StitchConfiguration stitchConfiguration) {
		int numberOfSticthedBitmaps = stitchConfiguration.m_CurrentBitmapIndex;
		String[] pathArray = new String[numberOfSticthedBitmaps]; 
		
		for (int i = 0; i < numberOfSticthedBitmaps; ++i) {
			pathArray[i] = PhotoStorage.getFilePathByIndex(stitchConfiguration.m_FolderName, i);
		}
		
		// The JSON is saved before the native call, so it holds the job's m_Angle from before the
		// reset below.
		String jsonFile = PhotoStorage.getStitchedConfigFilePath(stitchConfiguration.m_FolderName);
		stitchConfiguration.m_IsStitched = true;
		saveToJsonObject(jsonFile, stitchConfiguration);
		
		String outImagePath = PhotoStorage.getStitchedFilePathHd(stitchConfiguration.m_FolderName);
		Debug.d("Panorama coverage of:" + stitchConfiguration.m_PanoramaCoverage);
		float coverage = stitchConfiguration.m_PanoramaCoverage / 360;
		Debug.d("Stitching with coverage of:" + coverage);
		stitchConfiguration.m_Angle = 0;
		ImageStitcher.stitchImagesPath(pathArray, outImagePath, numberOfSticthedBitmaps, coverage, 
				(mSettings != null?mSettings.getDefyHack():false), 
				mSettings.getMaxBlendWindow(), 
				mSettings.getNumberOfThreads(), 
				mSettings.getAdjustBrigthness(), 
				mSettings.getDeVignetting(), 
				mSettings.getLimitResolution(),
				this);
		if (stitchConfiguration.m_HasGps){
    		try {
    			File file = new File(outImagePath);
    			double latitude = stitchConfiguration.m_Latitude;
    			double longitude = stitchConfiguration.m_Longitude;
    			// The tags are written only if the native call left an output file. Any EXIF error
    			// is printed and ignored.
    			if (file.exists()){
					ExifInterface exif = new ExifInterface(outImagePath);
    				updateExifGeoTag(latitude, longitude, exif);
    			}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * EXIF stores coordinates unsigned, so the sign goes into the N/S and E/W reference tags and
	 * the magnitude into the value. Example: latitude -33.5 gives ref S and value
	 * 33/1,30/1,0/1000. saveAttributes then rewrites the file.
	 */
	protected void updateExifGeoTag(double latitude, double longitude, ExifInterface exif) throws IOException {

	    if (latitude < 0.0f) {
	        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
	        latitude = -latitude;
	    } else {
	    	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
	    }

    	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatLatLongString(latitude));

	    if (longitude < 0.0f) {
	        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
	        longitude = -longitude;
	    } else {
	        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
	    }
	    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatLatLongString(longitude));

	    exif.saveAttributes();
	}
	
	// Degrees, minutes and thousandths of seconds as EXIF rationals
	private static String formatLatLongString(double d) {
	    // Each step truncates rather than rounds, and the input is expected to be non-negative.
	    // For example, 12.5 gives 12/1,30/1,0/1000.
	    StringBuilder b = new StringBuilder();
	    b.append((int) d);
	    b.append("/1,");
	    d = (d - (int) d) * 60;
	    b.append((int) d);
	    b.append("/1,");
	    d = (d - (int) d) * 60000;
	    b.append((int) d);
	    b.append("/1000");

	    return b.toString();
	}
	
	/**
	 * Runs after a job that ends through stitchNormal or BG_FINISH, and after any failed round. It
	 * posts the completion notice and scans the job's folder. Then, on the main looper, it tells
	 * the screen the job is done and detaches it.
	 */
	private synchronized void finishStitching() {
		finishCurrentNotification();
		try {
			if (mCurrnetStitchConfiguration != null){
				PhotoStorage.scanFolder(mCurrnetStitchConfiguration.m_FolderName, this.getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Locked because attach, remove and addToQueue change mStitchPanoramaActivity
				// under the same monitor from other threads.
				synchronized (StitchingService.this) {
					if (mStitchPanoramaActivity != null){
						mStitchPanoramaActivity.onPostExecute(null);
					}
					mStitchPanoramaActivity = null;
				}
			}
		});
	}

	/**
	 * The native stitcher calls this with the current and the expected next percentage. It
	 * measures the rate since the previous report, then restarts padding 1.5 s later. Example: 20,
	 * then 30 five seconds later, gives (30-20)*1000/5000 = 2 points per second.
	 */
	@Override
	public void progressCallback(int progress, int nextProgress) {
		// Until a positive report has been seen, the rate stays at the guess set in run().
		if (mLastProgress > 0){
			m_Derivetive = (progress - mLastProgress)*1000/(System.currentTimeMillis() - mLastTime);
		}
		mLastProgress = progress;
		mLastTime = System.currentTimeMillis();
		
		mProgressFakeHandler.removeCallbacks(mFakeProgressRunnable);
		
		// Padding may already be ahead of the native value, so the shown progress never moves
		// back.
		if (progress > mProgress){
			mProgress = progress;
		}
		mNextProgress = nextProgress;
		// No padding is scheduled once the shown value has reached 100.
		if (mProgress < 100){
			mProgressFakeHandler.postDelayed(mFakeProgressRunnable, 1500);
		}
		
		updateAllProgress();
	}
	
	/**
	 * Pushes mProgress to the screen and rebuilds the job's notice with its percentage. Both
	 * progressCallback and the padding ticks on the main looper call this, so it takes the
	 * monitor.
	 */
	private void updateAllProgress() {
		synchronized (this) {
			if (mStitchPanoramaActivity != null){
				mStitchPanoramaActivity.progressCallback((int)mProgress);
			}
			if (mCurrentNotification != null){
				String contentTitle = getString(R.string.photaf_notification_stitching);
				// An empty folder name keeps the generic title from resources.
				if (!mCurrnetStitchConfiguration.m_FolderName.equals("")) {
					contentTitle = "Stitching "+mCurrnetStitchConfiguration.m_FolderName+"...";
				}
				String contentText = getString(R.string.photaf_notification_progress) + (int)mProgress + "%";
				Intent notificationIntent = new Intent(getApplicationContext(), StitchPanoramaActivity.class);
				fillExtra(notificationIntent, mCurrnetStitchConfiguration);
			    PendingIntent contentIntent = PendingIntent.getActivity(this, mCurrnetStitchConfiguration.m_Id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mCurrentNotification.setContentTitle(contentTitle);
				mCurrentNotification.setContentText(contentText);
				mCurrentNotification.setContentIntent(contentIntent);
				mCurrentNotification.setDefaults(0);
				mCurrentNotification.setOngoing(true);
				mCurrentNotification.setOnlyAlertOnce(true);
			    // Calling startForeground again with the same id replaces the shown notice in
			    // place.
			    startForeground(mCurrnetStitchConfiguration.m_Id, mCurrentNotification.build());
				Debug.d("Notification " + mCurrnetStitchConfiguration.m_Id + " " + mProgress);
		
			}
		}
			
	}
	/**
	 * Notification channels exist only from Android O. Below that, the empty id goes to the
	 * builder, which only uses channel ids from O onward.
	 */
	private String createNotificationChannel(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "obg1.Photaf";
			String channelName = "Photaf Service";
			// IMPORTANCE_LOW shows the notifications but keeps the ongoing progress one from alerting.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
            return(CHANNEL_ID);
 		}
		return("");
	}

	/**
	 * Turns the job's builder into a dismissible completion notice with sound and vibration. It is
	 * posted under m_Id after stopForeground(true) has removed the ongoing one. A failed stitch
	 * (m_IsStitched false) only has its ongoing notice removed, as a cancelled session does.
	 */
	private synchronized void finishCurrentNotification() {
		if (mCurrentNotification != null) {
			if (mCurrnetStitchConfiguration != null){
				long timeSpan = System.currentTimeMillis() - getStartTime();
				
				String contentText = String.format(getString(R.string.photaf_notification_time), timeSpan/1000.0) +
						getString(R.string.photaf_notification_click) + mCurrnetStitchConfiguration.m_FolderName;
				
				Intent notificationIntent = new Intent(getApplicationContext(), ViewPanoramaActivity.class);
				notificationIntent.putExtra(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoad);
				notificationIntent.putExtra("FileName", mCurrnetStitchConfiguration.m_FolderName);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    // The job's id as request code keeps each completion notice on its own folder.
			    PendingIntent contentIntent = PendingIntent.getActivity(this, mCurrnetStitchConfiguration.m_Id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mCurrentNotification.setContentTitle("Stitching Completed");
				mCurrentNotification.setContentText(contentText);
				mCurrentNotification.setContentIntent(contentIntent);
				mCurrentNotification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				mCurrentNotification.setOngoing(false);
				mCurrentNotification.setAutoCancel(true);
				mCurrentNotification.setOnlyAlertOnce(true);
				stopForeground(true);
				if (mCurrnetStitchConfiguration.m_IsStitched)
					mNotificationManager.notify(mCurrnetStitchConfiguration.m_Id, mCurrentNotification.build());
			}
		}
	}
	
	/**
	 * Extras that let StitchPanoramaActivity reopen this job: folder, image count, coverage and
	 * angle, flagged as a resume.
	 */
	private void fillExtra(Intent notificationIntent, StitchConfiguration stitchConfiguration){
		notificationIntent.putExtra("resume", true);
		notificationIntent.putExtra("m_CurrentBitmapIndex", stitchConfiguration.m_CurrentBitmapIndex);
		notificationIntent.putExtra("m_FolderName", stitchConfiguration.m_FolderName);
		notificationIntent.putExtra("m_PanoramaCoverage", stitchConfiguration.m_PanoramaCoverage);
		notificationIntent.putExtra("m_Angle", stitchConfiguration.m_Angle);
	}

	/**
	 * Attaching a new screen closes any screen attached before it. If the worker is running, the
	 * current progress is pushed at once. Returns whether a screen is now attached.
	 */
	public synchronized boolean attachStitchPanoramaActivity(StitchPanoramaActivity mStitchPanoramaActivity) {
		if (this.mStitchPanoramaActivity != null){
			this.mStitchPanoramaActivity.finish();
		}
		this.mStitchPanoramaActivity = mStitchPanoramaActivity;
		if (mStitchPanoramaActivity != null) {
			if (mRunning){
				mStitchPanoramaActivity.progressCallback((int)mProgress);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Overwrites the file with angle, coverage and the stitched flag, adding coordinates only when
	 * the job has GPS. Errors are printed and ignored, so callers cannot tell whether the write
	 * failed.
	 */
	public static void saveToJsonObject(String jsonFilePath, StitchConfiguration stitchConfiguration){
		try {
			JSONObject json = new JSONObject();
			json.put("m_Angle", stitchConfiguration.m_Angle);
			json.put("m_PanoramaCoverage", stitchConfiguration.m_PanoramaCoverage);
			json.put("m_IsStitched", stitchConfiguration.m_IsStitched);
			if (stitchConfiguration.m_HasGps) {
				json.put("m_Latitude", stitchConfiguration.m_Latitude);
				json.put("m_Longitude", stitchConfiguration.m_Longitude);
			}
			String jsonString = json.toString();
			File file = new File(jsonFilePath);
			FileWriter out = new FileWriter(file);
			// Closing the buffered writer also closes the FileWriter under it.
			try (BufferedWriter fBuffer = new BufferedWriter(out)) {
				fBuffer.write(jsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
