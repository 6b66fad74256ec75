/*
 * Shared setup and helpers for the capture screen tests. Before each test it reports a compass
 * feature, adds an accelerometer and a magnetic sensor to Robolectric's sensor manager, and routes
 * any bind to StitchingService to a recording service. Tests call start to open
 * NewPanoramaActivity. They call turnTo and holdAt to set the heading, click to answer the latest
 * alert dialog, and imagesSaved to count the files written. Each helper idles the main looper, so
 * posted work has run before the test asserts.
 */
package com.quarirex.photaf.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Starts the capture screen as the main menu does, with a compass and the stitching service
 * bound, and turns the phone by sending compass readings.
 */
public abstract class CaptureTestBase {

	/** The real service, noting the steps of each job handed to it. */
	public static class RecordingService extends StitchingService {
		/**
		 * One entry per addToQueue call: the job's state for background jobs and null for the
		 * rest, so every job keeps its place in the order.
		 */
		public final List<BackgroundState> mStates = new ArrayList<BackgroundState>();

		/**
		 * Records before delegating, so the entry exists even if the real queueing fails.
		 */
		@Override
		public synchronized void addToQueue(StitchConfiguration configuration, StitchPanoramaActivity activity) {
			mStates.add(configuration.m_BackgroundJob ? configuration.mState : null);
			super.addToQueue(configuration, activity);
		}
	}

	/**
	 * Folder name used by every capture test; start creates it, and image and imagesSaved resolve
	 * files inside it.
	 */
	static final String FOLDER = "Photaf-test";

	Application mApp;
	ShadowSensorManager mSensors;
	Sensor mAccelerometer;
	Sensor mMagnetic;
	ServiceController<RecordingService> mServiceController;
	RecordingService mService;
	ActivityController<NewPanoramaActivity> mController;
	NewPanoramaActivity mActivity;

	@Before
	public void setUpDevice() {
		mApp = RuntimeEnvironment.getApplication();
		// Reports the compass feature on the package manager alongside the two sensors added
		// below.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		mSensors = shadowOf((SensorManager) mApp.getSystemService(Application.SENSOR_SERVICE));
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		mMagnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		mSensors.addSensor(mAccelerometer);
		mSensors.addSensor(mMagnetic);
		// The service is created once per test, and its binder is returned for any bindService to
		// StitchingService, so the activity's queued jobs pass through RecordingService.
		mServiceController = Robolectric.buildService(RecordingService.class).create();
		mService = mServiceController.get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, StitchingService.class),
				mService.onBind(null));
	}

	@After
	public void tearDownDevice() {
		// mController is still null when a test never called start.
		if (mController != null)
			mController.pause().stop().destroy();
		mServiceController.destroy();
	}

	/** Starts the capture screen for a new folder, with the main menu's extras. */
	void start(boolean manualMode) {
		// commit writes the mode synchronously, so the activity reads it when it is built right
		// after.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("manualMode", manualMode).commit();
		// Prepares the test folder through the app's own storage helper before the screen opens on
		// it.
		PhotoStorage.canCreateFolder(FOLDER);
		Intent intent = new Intent(mApp, NewPanoramaActivity.class);
		Bundle bundle = new Bundle();
		// Action 1 and FileName are the extras the main menu sends for a new capture, as
		// MainMenuTest checks.
		bundle.putInt("Action", 1);
		bundle.putString("FileName", FOLDER);
		intent.putExtras(bundle);
		// setup takes the activity through create, start and resume before the first idle.
		mController = Robolectric.buildActivity(NewPanoramaActivity.class, intent).setup();
		mActivity = mController.get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * The phone upright, its heading (of the screen's horizontal axis, as the capture screen
	 * reads it) at the given degrees.
	 */
	void turnTo(float heading) {
		double r = Math.toRadians(heading);
		// Gravity along the device's y axis means the phone stands upright.
		send(mAccelerometer, 0f, 9.81f, 0f);
		// The field turns in the x-z plane: heading 0 gives (40, 0, 0), and heading 90 gives (0,
		// 0, -40).
		send(mMagnetic, (float) (40 * Math.cos(r)), 0f, (float) (-40 * Math.sin(r)));
		idle();
	}

	/** Turns to the heading, then holds it there long enough to count as still. */
	void holdAt(float heading) {
		turnTo(heading);
		// Two identical readings 600 ms apart are what the auto-mode tests treat as holding still.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		turnTo(heading);
	}

	private void send(Sensor sensor, float... values) {
		// Each reading is stamped with System.nanoTime, so successive readings carry increasing
		// times.
		mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
				.setTimestamp(System.nanoTime()).build(), sensor);
	}

	static File image(int index) {
		return new File(PhotoStorage.getFilePathByIndex(FOLDER, index));
	}

	/**
	 * Counts files from index 0 until the first missing one, so an empty folder gives 0 and a gap
	 * hides any later files.
	 */
	static int imagesSaved() {
		int n = 0;
		while (image(n).exists())
			n++;
		return n;
	}
}
