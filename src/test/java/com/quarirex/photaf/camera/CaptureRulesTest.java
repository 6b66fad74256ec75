/*
 * Checks the capture screen's rules under Robolectric, on the device that CaptureTestBase builds.
 * It covers when auto and manual mode take a picture, and what the back dialog's No and the stitch
 * button pass to the stitching service and to the next screen. It also covers how the flash, white
 * balance and exposure buttons change the camera's parameters. Each test opens the screen with
 * start, then drives it with compass readings, clicks and main-looper idling. Pictures are counted
 * from files in the test folder, and service steps from the recording service's list.
 */
package com.quarirex.photaf.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import obg1.Photaf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest extends CaptureTestBase {

	/**
	 * The exposure purchase is a static flag, so the value set in cameraSettingsActOnTheParameters
	 * would otherwise carry over into later tests in the same process.
	 */
	@After
	public void unpay() {
		SplashScreenActivity.mBoughtExposure = false;
	}

	/**
	 * Calls onKeyDown directly with only the key-down event; idling afterwards runs anything the
	 * key posted before the test counts files.
	 */
	private void pressCameraKey() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		idle();
	}

	/**
	 * Clicks the on-screen shutter, which is visible in manual mode as
	 * manualModeShootsOnTheShutterAndCameraKey checks.
	 */
	private void pressShutter() {
		mActivity.findViewById(R.id.ButtonTakePicture).performClick();
		idle();
	}

	/**
	 * Auto mode: the next picture is taken only where it overlaps the last by 20 to 40 % of the
	 * 60 degree view (heading last + 60 - 24 to last + 60 - 12, across 0/360), and only once the
	 * phone is still there; the camera key does nothing.
	 */
	@Test
	public void autoModeShootsInTheOverlapWindowWhenStill() {
		// With manualMode stored as false, the screen asks whether to use auto mode, and the
		// positive click accepts.
		start(false);
		click(DialogInterface.BUTTON_POSITIVE);
		// In auto mode the camera key takes nothing: the folder still holds no image.
		pressCameraKey();
		assertEquals(0, imagesSaved());

		// The first picture is taken wherever the phone is first held still, and 340 becomes the
		// reference for the next window.
		holdAt(340);
		assertEquals(1, imagesSaved());
		// From 340 the window runs from 340 + 60 - 24 = 16 to 340 + 60 - 12 = 28 degrees after
		// wrapping past 360, so 30 lies beyond it and 10 falls short of it.
		holdAt(30); // overlaps by 10 degrees: too little
		holdAt(10); // by 30 degrees: too much
		assertEquals(1, imagesSaved());

		TextView still = (TextView) mActivity.findViewById(R.id.TextViewStill);
		assertEquals(View.INVISIBLE, still.getVisibility());
		// A single reading at 20 is inside 16 to 28, but nothing is taken yet and the hold-still
		// hint appears instead.
		turnTo(20); // in the window, but only just arrived
		assertEquals(1, imagesSaved());
		assertEquals(View.VISIBLE, still.getVisibility());
		assertEquals(mActivity.getString(R.string.photaf_hold_still), still.getText().toString());

		// Advancing 600 ms and sending 20 again makes the phone count as still, which produces
		// picture 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		turnTo(20);
		assertEquals(2, imagesSaved());
		TextView number = (TextView) mActivity.findViewById(R.id.TextViewImageNumber);
		// With two images saved, the label shows the number of the picture to come, 3.
		assertEquals(mActivity.getString(R.string.photaf_image_label) + 3, number.getText().toString());
	}

	/** Manual mode: no auto prompt; holding still on target takes nothing, shutter and key do. */
	@Test
	public void manualModeShootsOnTheShutterAndCameraKey() {
		start(true);
		// Manual mode skips the auto-mode prompt, so no alert dialog has been shown at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ButtonTakePicture).getVisibility());

		// Holding still takes nothing in manual mode, even at a heading where auto mode would
		// shoot.
		holdAt(0);
		assertEquals(0, imagesSaved());
		pressShutter();
		assertEquals(1, imagesSaved());
		holdAt(45);
		assertEquals(1, imagesSaved());
		// The camera key takes the second picture, just as the shutter took the first.
		pressCameraKey();
		assertEquals(2, imagesSaved());
	}

	/** No in the back dialog deletes the folder and cancels the background session. */
	@Test
	public void discardDeletesTheFolderAndCancelsTheSession() {
		start(true);
		pressShutter();
		pressShutter();
		// Each shutter press saves one file and queues one BG_ADD after the session's BG_START.
		assertEquals(2, imagesSaved());

		// Back opens the keep-or-discard dialog; its negative button is the No being tested.
		mActivity.onBackPressed();
		idle();
		click(DialogInterface.BUTTON_NEGATIVE);

		assertFalse(new File(PhotoStorage.getFolderPath(FOLDER)).exists());
		// mStates has one entry per addToQueue call in order: start, one add per picture, then the
		// cancel caused by No.
		assertEquals(Arrays.asList(BackgroundState.BG_START, BackgroundState.BG_ADD, BackgroundState.BG_ADD,
				BackgroundState.BG_CANCEL), mService.mStates);
		assertTrue(mActivity.isFinishing());
		// Discarding finishes the screen without starting any other activity.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	/** With geotagging on, the stitch button ends the session and hands the position on. */
	@Test
	public void stitchButtonCarriesTheGeotag() {
		// Geotagging is switched on through its preference key, and fine location and the GPS
		// provider are enabled, so the screen shows its geotagging warning and listens for
		// positions.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("geoTagging", true).commit();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start(true);
		click(DialogInterface.BUTTON_POSITIVE); // geotagging warning: ok
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.5);
		here.setLongitude(-122.25);
		here.setTime(System.currentTimeMillis());
		// The simulated fix reaches the activity's location listener when the looper next idles.
		shadowOf(locations).simulateLocation(here);
		idle();
		pressShutter();
		pressShutter();

		View stitch = mActivity.findViewById(R.id.ButtonStitchPicture);
		assertEquals(View.VISIBLE, stitch.getVisibility());
		stitch.performClick();
		idle();
		// Only the last state is checked: the stitch button ends the session with BG_FINISH.
		assertEquals(BackgroundState.BG_FINISH, mService.mStates.get(mService.mStates.size() - 1));
		Bundle extras = shadowOf(mActivity).getNextStartedActivity().getExtras();
		// m_CurrentBitmapIndex equals the number of pictures taken, 2 here.
		assertEquals(2, extras.getInt("m_CurrentBitmapIndex"));
		assertEquals(47.5, extras.getDouble("m_Latitude"), 1e-6);
		assertEquals(-122.25, extras.getDouble("m_Longitude"), 1e-6);
	}

	/** Flash and white balance step through the camera's modes; exposure only once bought. */
	@Test
	public void cameraSettingsActOnTheParameters() {
		start(true);
		Camera.Parameters parameters = Camera.open(0).getParameters();
		// One click moves flash from its starting mode to auto, and the next assertion shows white
		// balance moving to incandescent after one click.
		mActivity.findViewById(R.id.ButtonFlashMode).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
		mActivity.findViewById(R.id.ButtonWhiteBalanceMode).performClick();
		assertEquals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, parameters.getWhiteBalance());
		// The exposure button stays hidden while exposure is not bought.
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.ButtonToggleExposure).getVisibility());
		// The first screen is torn down by hand because start replaces mController, and
		// tearDownDevice only destroys the last controller.
		mController.pause().stop().destroy();

		// The purchase is set before the second start, so the new screen shows the exposure
		// button.
		SplashScreenActivity.mBoughtExposure = true;
		start(true);
		View exposure = mActivity.findViewById(R.id.ButtonToggleExposure);
		assertEquals(View.VISIBLE, exposure.getVisibility());
		exposure.performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seekBarExposure)).setProgress(8); // -6 + 8
		click(DialogInterface.BUTTON_POSITIVE);
		// Seek bar progress 8 reaches the camera as compensation 2 only after the dialog's OK.
		assertEquals(2, Camera.open(0).getParameters().getExposureCompensation());
	}
}
