/*
 * Runs panorama stitching jobs one at a time on one worker thread owned by the Application object,
 * and keeps a status notification for each job. Callers enqueue a StitchConfiguration with
 * addToQueue, which wakes the worker blocked in run(). The worker takes a job under the monitor,
 * then works outside it: it either stitches a whole folder through stitchNormal or drives an
 * incremental background session (start, add image, finish, cancel) in ImageStitcher.
 * ImageStitcher reports through progressCallback, which advances a simulated progress once a
 * second between real reports and pushes it to the attached StitchPanoramaActivity and to the
 * notification. The queue, the current job, its notification and the attached activity are shared
 * and guarded by this object's monitor.
 */
package com.quarirex.photaf.stitching;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Pair;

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
 * Stitching queue will keep a queue thread that waits for requests for stitching
 * and stitches the images.
 */
public class StitchingQueue extends Application implements Runnable,
		ImageStitcher.ProgressUpdate {
	/**
	 * Next notification id, also used as the PendingIntent request code. It advances only after a
	 * job that ends a session (a normal job, BG_FINISH or BG_CANCEL), so every step of one
	 * background session shares one id.
	 */
	int mNotificationId = 0;
	/**
	 * Pending jobs, each paired with the notification to update. addToQueue fills it under the
	 * monitor and run() drains it.
	 */
	Queue<Pair<StitchConfiguration, Notification>> mQueue = new LinkedList<Pair<StitchConfiguration, Notification>>();

	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Cleared by stopQueue or by an interrupt, which ends run(). addToQueue starts a new worker
	 * when it finds this false.
	 */
	boolean mRunning = true;
	Thread mStitchingThread;
	NotificationManager mNotificationManager;
	/**
	 * Handler() binds to the looper of the thread that constructs this object, so runnables posted
	 * here run on that thread.
	 */
	Handler mHandler = new Handler();
	float mProgress = 0;
	/**
	 * Upper bound that the simulated progress may reach before the next real report.
	 */
	float mNextProgress = 0;
	Handler m_ProgressFakeHandler = new Handler();
	FakeProgressRunnable m_FakeProgressRunnable = new FakeProgressRunnable();
	Notification mCurrentNotification;
	StitchPanoramaActivity mStitchPanoramaActivity;
	PhotafSettings mSettings;
	long mStartTime;
	/**
	 * True while the worker waits on an empty queue; read through isIdle.
	 */
	boolean mQueueIdle = true;

	@Override
	public void onCreate() {
		super.onCreate();

		mSettings = new PhotafSettings(this);

		mStitchingThread = new Thread(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Clears notifications left from an earlier run before the worker starts.
		mNotificationManager.cancelAll();
		mStitchingThread.start();
	}

	public synchronized void addToQueue(StitchConfiguration aStitchConfiguration,
			StitchPanoramaActivity aStitchPanoramaActivity) {
		mQueueIdle = false;
		// Reset on every enqueue, so the time shown on completion counts from the latest
		// addToQueue call, not from when the job began.
		mStartTime = System.currentTimeMillis();
		// After stopQueue the worker is gone, so the progress estimate is reset and a new worker
		// is started before the job is queued.
		if (!mRunning || null == mStitchingThread) {
			mNotificationManager.cancelAll();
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

		if (null != aStitchPanoramaActivity) {
			mStitchPanoramaActivity = aStitchPanoramaActivity;
			// onPreExecute runs on the caller's thread while the monitor is held.
			mStitchPanoramaActivity.onPreExecute();
		}

		int icon = R.drawable.notify_icon;
		CharSequence tickerText = "Stitching Panorama - "
				+ aStitchConfiguration.m_FolderName;
		long when = System.currentTimeMillis();
		// A BG_ADD step posts no notification of its own. Its pair carries mCurrentNotification as
		// it stands now, which run() sets to null whenever it waits for the next job.
		if (aStitchConfiguration.m_BackgroundJob 
				&& aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_ADD)
		{
			mQueue.add(new Pair<StitchConfiguration, Notification>(
					aStitchConfiguration, mCurrentNotification));
		}else{
			// Every other job gets an ongoing "Pending..." notification under the current id. The
			// id is stored in m_Id so that later progress and completion updates replace this
			// notification.
			Notification notification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = "Stitching " + aStitchConfiguration.m_FolderName + "...";
			CharSequence contentText = "Pending...";

			Intent notificationIntent = new Intent(this, StitchPanoramaActivity.class);
			fillExtra(notificationIntent, aStitchConfiguration);
			// With FLAG_UPDATE_CURRENT and the id as request code, each id keeps its own extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, mNotificationId,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.defaults = 0;
			notification.setLatestEventInfo(this, contentTitle, contentText,
					contentIntent);
			mNotificationManager.notify(mNotificationId, notification);
			aStitchConfiguration.m_Id = mNotificationId;
			mQueue.add(new Pair<StitchConfiguration, Notification>(
					aStitchConfiguration, notification));
		}
		// Example: BG_START takes id 3 and keeps the counter at 3. BG_FINISH then gets a new
		// notification, also with id 3, and only then moves the counter to 4.
		if (!aStitchConfiguration.m_BackgroundJob 
				|| (aStitchConfiguration.m_BackgroundJob && (aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_FINISH 
				||aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_CANCEL)))
		{
			mNotificationId++;
		}
		Debug.d("After Adding to queue, size is:" + mQueue.size());
		// Wakes the worker waiting in run(); it is legal here because the method holds the
		// monitor.
		notify();
	}
	
	public synchronized void removeStitchPanoramaActivity(StitchPanoramaActivity conn)
	{
		// Only the activity that is attached is detached, so an activity attached later is kept.
		if (conn == mStitchPanoramaActivity)
			mStitchPanoramaActivity = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void stopQueue() {
		mNotificationManager.cancelAll();
		Debug.d("stopQueue");
		mRunning = false;
		// interrupt() makes a waiting worker leave run(); it needs the monitor, so none is held
		// here. The join waits at most 2000 ms.
		if (null != mStitchingThread) {
			mStitchingThread.interrupt();
			try {
				mStitchingThread.join(2000);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		mNotificationManager.cancelAll();

		// With the thread set to null, the next addToQueue starts a new worker.
		mStitchPanoramaActivity = null;
		mStitchingThread = null;
	}

	@Override
	public void run() {
		Debug.d("run Queue Started");

		while (mRunning) {
			StitchConfiguration aStitchConfiguration = null;
			try {
				// Only taking the job happens under the monitor. Stitching runs outside it, so
				// addToQueue and progress updates can proceed meanwhile.
				synchronized (this) {
					mCurrentNotification = null;

					// The loop re-checks after each wake-up. The interrupt from stopQueue lands in
					// the catch and ends the thread.
					while (mQueue.isEmpty()) {
						try {
							synchronized (this) {
								mQueueIdle = true;
							}
							wait();
							Debug.d("Queue Notify");
						} catch (InterruptedException e) {
							Debug.d("Queue InterruptedException");
							e.printStackTrace();
							mRunning = false;
							return;
						}
					}

					if (mQueue.size() > 0 && mRunning) {
						{
							synchronized (this) {
								mQueueIdle = false;
							}
							Pair<StitchConfiguration, Notification> data = mQueue
									.poll();
							if (null != data) {
								// Each job starts its progress estimate from zero.
								mProgress = 0;
								mNextProgress = 0;
								m_Derivetive = 1;
								mLastProgress = 0;
								mLastTime = 0;
								aStitchConfiguration = data.first;
								mCurrnetStitchConfiguration = aStitchConfiguration;
								mCurrentNotification = data.second;
							}

							if (null == aStitchConfiguration) {
								Debug.d("stitchConfiguration == null");
								continue;
							}
							// The first simulated step is 10 / (images + 1) percent per second.
							// For example, 4 images give 2 percent per tick.
							m_Derivetive = (10f / (aStitchConfiguration.m_CurrentBitmapIndex + 1));
						}
					} else {
						Debug.d("Queue is Empty or Running = " + mRunning);
						continue;
					}
				}
				/**** E *N *D ***** S *Y *N *C *H *R *N *I *Z *E **** 
				 * N * O * T * S * E * D   H * E * R * E **
				 */

				if (aStitchConfiguration.m_BackgroundJob)
				{
					// Only BG_FINISH and normal jobs reach finishStitching. BG_START and BG_ADD
					// leave the notification ongoing, and BG_CANCEL removes it.
					if (aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_START)
					{
						boolean defyHack = false;
						if (mSettings != null) defyHack = mSettings.getDefyHack();
						
						ImageStitcher.stitchImagesStart(defyHack, mSettings.getMaxBlendWindow(),mSettings.getNumberOfThreads(),this);
					}
					else if (aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_ADD)
					{
						ImageStitcher.stitchImagesAddImage(aStitchConfiguration.mFileName);
					}
					else if (aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_FINISH)
					{
						String stitchedImagePathHd = PhotoStorage.getStitchedFilePathHd(aStitchConfiguration.m_FolderName);
						// Coverage is passed as a fraction of a full turn. For example, 180
						// degrees gives 0.5.
						float coverage = aStitchConfiguration.m_PanoramaCoverage / 360f;
						String name = PhotoStorage
								.getStitchedConfigFilePath(aStitchConfiguration.m_FolderName);
						// The config file is written before stitching; a failed stitch writes it
						// again unmarked.
						aStitchConfiguration.m_IsStitched = true;
						saveToJsonObject(name, aStitchConfiguration);

						try{
							ImageStitcher.stitchImagesEnd(coverage,stitchedImagePathHd,false);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							aStitchConfiguration.m_IsStitched = false;
							saveToJsonObject(name, aStitchConfiguration);
						}
						finally{
							Debug.d("finishStitching");
							finishStitching();
						}
					}
					else if (aStitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_CANCEL)
					{
						try{
							ImageStitcher.stitchImagesEnd(0,"",true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally{
							Debug.d("finishStitching");
							// mCurrnetStitchConfiguration is this job, set when it was polled, so
							// this removes the session's own notification.
							mNotificationManager.cancel(mCurrnetStitchConfiguration.m_Id);
						}
					}
				}
				else{
					try{
						stitchNormal(aStitchConfiguration);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A failed stitch is not stitched, so no completion notice is posted.
						aStitchConfiguration.m_IsStitched = false;
					}
					finally{
						Debug.d("finishStitching");
						finishStitching();
					}
				}

			}
			catch (Exception e)
			{
				// Any other failure still ends the job through finishStitching, and the loop goes on
				// to the next job.
				e.printStackTrace();
				Debug.d("finishStitching2");
				finishStitching();
			}
		}
	}

	/**
	 * Builds the source paths for indices 0 to m_CurrentBitmapIndex - 1 and writes the config file
	 * marked as stitched. It then stitches into the HD path and geotags the result if the job has
	 * GPS data and the file exists. An exception from tagging is printed and swallowed, so it does
	 * not mark the job failed.
	 */
	protected void stitchNormal(StitchConfiguration aStitchConfiguration)
	{
		String[] aBitmapPathArr = new String[aStitchConfiguration.m_CurrentBitmapIndex];
		for (int i = 0; i < aStitchConfiguration.m_CurrentBitmapIndex; i++) {
			aBitmapPathArr[i] = PhotoStorage.getFilePathByIndex(
					aStitchConfiguration.m_FolderName, i);
		}
		String name = PhotoStorage
		.getStitchedConfigFilePath(aStitchConfiguration.m_FolderName);
		aStitchConfiguration.m_IsStitched = true;
		saveToJsonObject(name, aStitchConfiguration);

		String stitchedImagePathHd = PhotoStorage.getStitchedFilePathHd(aStitchConfiguration.m_FolderName);
		File stitchedImageHdFile = new File(stitchedImagePathHd);
		Debug.d("Panorama coverage of:"
				+ aStitchConfiguration.m_PanoramaCoverage);
		float coverage = aStitchConfiguration.m_PanoramaCoverage / 360f;

		Debug.d("Stitching with coverage of:" + coverage);

		// The angle is zeroed after the config file has been saved, so the file keeps the value
		// the job came with.
		aStitchConfiguration.m_Angle = 0f;
		
		boolean defyHack = false;
		if (mSettings != null) defyHack = mSettings.getDefyHack();
		
		ImageStitcher.stitchImagesPath(
				aBitmapPathArr,
				stitchedImagePathHd,
				aStitchConfiguration.m_CurrentBitmapIndex,
				coverage,
				defyHack,
				mSettings.getMaxBlendWindow(),
				mSettings.getNumberOfThreads(),
				this
				);

		if (aStitchConfiguration.m_HasGps) {
			try {
				double latitude = aStitchConfiguration.m_Latitude;
				double longitude = aStitchConfiguration.m_Longitude;

				if (stitchedImageHdFile.exists()) {
					ExifInterface exif = new ExifInterface(stitchedImagePathHd);

					updateExifGeoTag(latitude, longitude, exif);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void updateExifGeoTag(double aLatitude, double aLongitude,
			ExifInterface exif) throws IOException {
		// set or update geotags

		if (aLatitude < 0.0d) {
			aLatitude = -aLatitude;
			exif.setAttribute("GPSLatitudeRef", "S");
		} else {
			exif.setAttribute("GPSLatitudeRef", "N");
		}
		exif.setAttribute("GPSLatitude", formatLatLongString(aLatitude));
		if (aLongitude < 0.0d) {
			aLongitude = -aLongitude;
			exif.setAttribute("GPSLongitudeRef", "W");
		} else {
			exif.setAttribute("GPSLongitudeRef", "E");
		}
		exif.setAttribute("GPSLongitude", formatLatLongString(aLongitude));

		// Save changes
		exif.saveAttributes();
	}

	// Formats a coordinate as EXIF rational degrees/minutes/seconds
	private static String formatLatLongString(double d) {
		// Example: 10.75 gives 10 degrees, then 0.75 * 60 = 45 minutes and 0 seconds, written as
		// "10/1,45/1,0/1000". Seconds are truncated to thousandths.
		StringBuilder b = new StringBuilder();
		int degrees = (int) d;
		b.append(degrees);
		b.append('/');
		b.append(1);
		b.append(',');
		d = (d - degrees) * 60;
		int minutes = (int) d;
		b.append(minutes);
		b.append('/');
		b.append(1);
		b.append(',');
		int seconds = (int) ((d - minutes) * 60000);
		b.append(seconds);
		b.append('/');
		b.append(1000);
		return b.toString();
	}

	/**
	 * Updates the notification on the calling thread while the monitor is held. It then posts to
	 * mHandler, which calls onPostExecute and detaches the activity under the monitor on the
	 * handler's thread.
	 */
	private synchronized void finishStitching() {
		
		finishCurrentNotification();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (StitchingQueue.this) {
					if (null != mStitchPanoramaActivity) {
						mStitchPanoramaActivity.onPostExecute(null);
					}
					mStitchPanoramaActivity = null;
				}
			}
		});

	}

	@Override
	public void progressCallback(int progress, int aNextprogress) {
		if (mLastProgress > 0) {
			float delta = progress - mLastProgress;
			long timeAlapsed = System.currentTimeMillis() - mLastTime;
			m_Derivetive = 1000 * delta / timeAlapsed;
		}
		mLastProgress = progress;
		mLastTime = System.currentTimeMillis();

		// A pending simulated tick is dropped so that it cannot run between real reports.
		m_ProgressFakeHandler.removeCallbacks(m_FakeProgressRunnable);

		// Real reports can only raise the shown progress, so it never moves backwards.
		if (progress > mProgress) {
			mProgress = progress;
		}

		mNextProgress = aNextprogress;
		if (mProgress < 100) {
			// Simulation resumes one second later, unless progress has reached 100.
			m_ProgressFakeHandler.postDelayed(m_FakeProgressRunnable, 1000);
		}
		updateAllProgress();
	}

	/**
	 * Pushes the whole-number progress to the activity and rebuilds the notification text under
	 * the job's id, replacing the one already shown. All of this runs under the monitor.
	 */
	private void updateAllProgress() {
		synchronized (StitchingQueue.this) {
			if (null != mStitchPanoramaActivity) {
				mStitchPanoramaActivity.progressCallback((int) mProgress);
			}

			if (null != mCurrentNotification) {
				// Update current notification
				CharSequence contentTitle = "Stitching " + mCurrnetStitchConfiguration.m_FolderName + "...";
				CharSequence contentText = "Progress :" + (int) mProgress + "%";

				Intent notificationIntent = new Intent(StitchingQueue.this,	StitchPanoramaActivity.class);
				fillExtra(notificationIntent, mCurrnetStitchConfiguration);

				PendingIntent contentIntent = PendingIntent.getActivity(StitchingQueue.this, mCurrnetStitchConfiguration.m_Id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				mCurrentNotification.setLatestEventInfo(StitchingQueue.this, contentTitle, contentText,	contentIntent);
				mCurrentNotification.defaults = 0;
				mCurrentNotification.flags |= Notification.FLAG_ONGOING_EVENT;

				mNotificationManager.notify(mCurrnetStitchConfiguration.m_Id,
						mCurrentNotification);
				Debug.d("Notification " + mCurrnetStitchConfiguration.m_Id
						+ " " + mProgress);
			}
		}
	}

	private synchronized void finishCurrentNotification() {
		if (null != mCurrentNotification && null != mCurrnetStitchConfiguration) {
			// update current notification
			CharSequence contentTitle = "Stitching Completed";
			
			// For example, 12345 ms since the last enqueue shows as "12.3 Seconds".
			long timeTaken = System.currentTimeMillis() - getStartTime();
			String text = String.format("Total stitching time: %.1f Seconds\n",(timeTaken)/1000.0);
			
			CharSequence contentText = text + " Click to View:" + mCurrnetStitchConfiguration.m_FolderName;

			Intent notificationIntent = new Intent(StitchingQueue.this, ViewPanoramaActivity.class);
			notificationIntent.putExtra(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoad);
			notificationIntent.putExtra("FileName", mCurrnetStitchConfiguration.m_FolderName);
			// The job's id as request code keeps each completion notice on its own folder.
			PendingIntent contentIntent = PendingIntent.getActivity(StitchingQueue.this, mCurrnetStitchConfiguration.m_Id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mCurrentNotification.setLatestEventInfo(StitchingQueue.this, contentTitle, contentText, contentIntent);
			// The completion notice replaces the ongoing flag, so it is removed when tapped, and
			// it plays the default sound and vibration.
			mCurrentNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mCurrentNotification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			// A failed stitch only removes its notification, as a cancelled session does.
			if (mCurrnetStitchConfiguration.m_IsStitched)
				mNotificationManager.notify(mCurrnetStitchConfiguration.m_Id, mCurrentNotification);
			else
				mNotificationManager.cancel(mCurrnetStitchConfiguration.m_Id);
		}
	}

	/**
	 * Puts the job's fields and a resume flag into the intent that the notification opens.
	 */
	private void fillExtra(Intent notificationIntent,
			StitchConfiguration conf) {
		notificationIntent.putExtra("resume", true);
		notificationIntent.putExtra("m_CurrentBitmapIndex",
				conf.m_CurrentBitmapIndex);
		notificationIntent
				.putExtra("m_FolderName", conf.m_FolderName);
		notificationIntent.putExtra("m_PanoramaCoverage",
				conf.m_PanoramaCoverage);
		notificationIntent.putExtra("m_Angle", conf.m_Angle);
	}
	
	/**
	 * Finishes any activity already attached before replacing it. It returns true only when the
	 * new activity is non-null and the queue is running, after first pushing the current progress
	 * to it.
	 */
	public synchronized boolean attachStitchPanoramaActivity(final StitchPanoramaActivity stitchPanoramaActivity) {
		if (mStitchPanoramaActivity != null)
		{
			mStitchPanoramaActivity.finish();
		}
		mStitchPanoramaActivity = stitchPanoramaActivity;
		boolean ret = false;
		if (null != mStitchPanoramaActivity && mRunning) 
		{
			mStitchPanoramaActivity.progressCallback((int) mProgress);
			ret = true;
		}
		return ret;
	}

	/**
	 * Overwrites the file with angle, coverage and the stitched flag, adding coordinates only when
	 * m_HasGps is set. Errors are printed and swallowed, so callers cannot tell that a write
	 * failed.
	 */
	public static void saveToJsonObject(String name,
			StitchConfiguration mStitchConfiguration) {

		JSONObject jSONObject = new JSONObject();
		try {
			jSONObject.put("m_Angle", mStitchConfiguration.m_Angle);
			jSONObject.put("m_PanoramaCoverage", mStitchConfiguration.m_PanoramaCoverage);
			jSONObject.put("m_IsStitched", mStitchConfiguration.m_IsStitched);
			if(mStitchConfiguration.m_HasGps) {
				jSONObject.put("m_Latitude", mStitchConfiguration.m_Latitude);
				jSONObject.put("m_Longitude", mStitchConfiguration.m_Longitude);
			}
			String strFromJson = jSONObject.toString();
			File f = new File(name);
			FileWriter fileWriter = new FileWriter(f);
			try (BufferedWriter out = new BufferedWriter(fileWriter)) {
				out.write(strFromJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void cancelNotification(int aId) {
		try {
			Debug.d("cancelNotification " + aId);
			mNotificationManager.cancel(aId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike cancelNotification, does nothing while no manager is set.
	 */
	public void clearNotifications() {
		if (null != mNotificationManager) {
			mNotificationManager.cancelAll();
		}
	}

	/**
	 * Each tick adds m_Derivetive. While the result is below mNextProgress, it posts a refresh and
	 * reschedules itself; otherwise it sets progress to mNextProgress, truncated, and waits for
	 * the next real report. Example: at 40 with a limit of 50 and a step of 2.5, it goes 42.5, 45,
	 * 47.5, then stops at 50.
	 */
	class FakeProgressRunnable implements Runnable {
		@Override
		public void run() {
			mProgress += m_Derivetive;
			if (mProgress < mNextProgress) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateAllProgress();
					}
				});

				m_ProgressFakeHandler.postDelayed(m_FakeProgressRunnable, 1000);
			} else {
				mProgress = (int) mNextProgress;
			}
		}
	}

	/**
	 * Step of the simulated progress in percent per second. mLastProgress and mLastTime hold the
	 * last real report used to derive it.
	 */
	float m_Derivetive = 1;
	float mLastProgress = 0;
	long mLastTime = 0;
	/**
	 * Set when a job is polled and kept after that job ends.
	 */
	StitchConfiguration mCurrnetStitchConfiguration;
	
	public synchronized boolean isIdle() {
		return mQueueIdle;
	}

}
