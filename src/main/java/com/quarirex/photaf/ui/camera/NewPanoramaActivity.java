/*
 * Runs the panorama capture screen: it finds the on-screen controls, hands them and the stitching
 * service to a CameraPreview, and turns button presses, keys and dialog choices into calls on that
 * preview. Its public methods (arrow direction, image counter, loading and progress dialogs, the
 * last-image overlay, hint messages) let other code update the screen. The StitchingService is
 * started and then bound in onCreate, and the binder's service is passed to the preview once
 * connected. The back camera is opened in onResume and released in onPause, and the wake lock and
 * optional system-stream mute follow the same pairing. Startup prompts chain: geotag warning, then
 * a GPS prompt when the provider is off, then the automatic-mode question; a return from location
 * settings resumes that chain in onResume.
 */
package com.quarirex.photaf.ui.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.camera.CameraPreview.Direction;
import com.quarirex.photaf.ui.camera.CameraPreview.PhotoTakenCallaback;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import obg1.Photaf.R;

public class NewPanoramaActivity extends Activity {

	/**
	 * Opened in onResume and released and set to null in onPause, so it is null whenever the
	 * activity is paused.
	 */
	private Camera mCamera = null;

	private CameraPreview mCameraPreview = null;

	private StitchImageView mStitchImageView = null;

	private ArrowView mImageViewArrow = null;

	private ImageButton mButtonFlashMode = null;

	private ImageButton mButtonToggleWhiteBalance = null;

	private Button mButtonStitchPicture = null;

	private Button mButtonTakePicture = null;

	private BubbleLevel mBubbleLevelHoriz = null;

	private BubbleLevel mBubbleLevelVert = null;

	private TextView mTextViewImageNumber = null;

	private TextView mTextViewStill = null;

	private TextView mTextViewDebug = null;

	private Button mButtonToggleExposure = null;

	/**
	 * Null until onServiceConnected, and set back to null on disconnect.
	 */
	StitchingService mStitchingService;

	/**
	 * Bitmaps for the direction guide; the left, up and down arrows are rotations of the right
	 * arrow made in onCreate, and the camera icon marks the on-target state.
	 */
	private Bitmap mImageCamera = null;
	private Bitmap mImageArrowRight = null;
	private Bitmap mImageArrowLeft = null;
	private Bitmap mImageArrowUp = null;
	private Bitmap mImageArrowDown = null;

	private AudioManager mAudioManager;
	/**
	 * Stays empty unless the launching intent carries the new-panorama action code; when set,
	 * leaving without images deletes that file through PhotoStorage.
	 */
	private String mFileName = "";
	/**
	 * When false, the system audio stream is muted in onResume and unmuted in onPause.
	 */
	private boolean mPlayShutterSound = true;
	PhotafSettings mSettings;

	/**
	 * Null if the PowerManager could not be obtained; acquired in onResume and released in
	 * onPause.
	 */
	PowerManager.WakeLock mWakeLock;

	/**
	 * Request code sent with the location-settings intent and matched in onActivityResult.
	 */
	public static final int GPS_SETTINGS_CODE = 10;

	/**
	 * Cleared once the GPS prompt is shown, so the geotag warning's OK handler does not also raise
	 * the automatic-mode question; that question then comes from the GPS prompt's No button or
	 * from onResume after the settings screen returns.
	 */
	boolean mShowGpsAutoPrompt = true;

	/**
	 * Both callbacks pass the current service, or null, to the preview, so the preview's reference
	 * follows the binding.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mStitchingService = null;
			mBound = false;
			mCameraPreview.setStitchingService(mStitchingService);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mStitchingService = ((StitchingService.LocalBinder) service)
					.getService();
			mBound = true;
			mCameraPreview.setStitchingService(mStitchingService);
		}
	};

	/**
	 * True only between connection and disconnection; onDestroy unbinds only while it is set.
	 */
	boolean mBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Starting the service before binding keeps it running after this activity unbinds, until
		// it is stopped.
		Intent intent = new Intent(this, StitchingService.class);
		startService(intent);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"Photaf");
		}

		super.onCreate(savedInstanceState);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mSettings = new PhotafSettings(this);

		mPlayShutterSound = mSettings.getShutterSound();

		setContentView(R.layout.camera);

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mTextViewStill = (TextView) findViewById(R.id.TextViewStill);
		mTextViewStill.setVisibility(View.INVISIBLE);

		mCameraPreview = (CameraPreview) findViewById(R.id.CameraPreview);

		mStitchImageView = (StitchImageView) findViewById(R.id.ImageViewAligned);
		mCameraPreview.setStitchImageView(mStitchImageView);

		mImageViewArrow = (ArrowView) findViewById(R.id.ImageViewArrow);

		// Starts with the static camera icon and no animation.
		updateArrowDirection(Direction.DirectionOnTarget);

		mButtonFlashMode = (ImageButton) findViewById(R.id.ButtonFlashMode);
		mCameraPreview.setToggleFlashButton(mButtonFlashMode);

		mButtonTakePicture = (Button) findViewById(R.id.ButtonTakePicture);
		if (!mSettings.getManualMode()
				&& getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_SENSOR_COMPASS)) {
			// automatic capture with a compass - no manual shutter button
			mButtonTakePicture.setVisibility(View.INVISIBLE);
		}
		mButtonStitchPicture = (Button) findViewById(R.id.ButtonStitchPicture);

		mBubbleLevelHoriz = (BubbleLevel) findViewById(R.id.BubbleLevelHoriz);
		mBubbleLevelVert = (BubbleLevel) findViewById(R.id.BubbleLevelVert);

		mTextViewImageNumber = (TextView) findViewById(R.id.TextViewImageNumber);
		mTextViewDebug = (TextView) findViewById(R.id.TextViewDebug);

		mButtonToggleExposure = (Button) findViewById(R.id.ButtonToggleExposure);
		mCameraPreview.setToggleExposureButton(mButtonToggleExposure);
		mButtonToggleExposure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_EXPOSURE);
			}
		});
		ImageButton buttonToggleSceneMode = (ImageButton) findViewById(R.id.ButtonToggleSceneMode);
		// The scene-mode control is always hidden on this screen.
		buttonToggleSceneMode.setVisibility(View.INVISIBLE);

		mButtonToggleWhiteBalance = (ImageButton) findViewById(R.id.ButtonWhiteBalanceMode);
		mCameraPreview
				.setToggleWhiteBalanceButton(mButtonToggleWhiteBalance);
		mButtonToggleWhiteBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraPreview.toggleWhiteBalance();
			}
		});

		mTextViewDebug.setVisibility(View.INVISIBLE);

		mImageCamera = BitmapFactory.decodeResource(getResources(),
				R.drawable.camera);

		mImageArrowRight = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow);
		mImageArrowLeft = ImageStitcher.rotateBitmap(mImageArrowRight, 180);
		mImageArrowUp = ImageStitcher.rotateBitmap(mImageArrowRight, -90);
		mImageArrowDown = ImageStitcher.rotateBitmap(mImageArrowRight, 90);

		// With geotagging on, a non-cancelable warning comes first; OK starts geotagging and shows
		// the GPS prompt instead of the automatic-mode question when the GPS provider is off,
		// while Cancel goes straight to that question. In manual mode no automatic-mode question
		// is asked on any path.
		if (mSettings.getGeoTagging()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.photaf_dialog_gps_warning_title));
			builder.setMessage(getString(R.string.photaf_dialog_gps_warning));
			builder.setPositiveButton(getString(R.string.photaf_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCameraPreview.startGeoTagging();
							LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							if (manager != null
									&& !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								showDialog(DIALOG_ALERT_GPS);
								mShowGpsAutoPrompt = false;
							}
							if (mShowGpsAutoPrompt
									&& !mSettings.getManualMode()) {
								showAutoIfNeeded();
							}
						}
					});
			builder.setNegativeButton(getString(R.string.photaf_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!mSettings.getManualMode()) {
								showAutoIfNeeded();
							}
						}
					});
			builder.show();
		} else {
			if (!mSettings.getManualMode()) {
				showAutoIfNeeded();
			}
		}

		// The bitmap is applied through mHandler, so the update runs on the thread that built the
		// activity whatever thread calls the callback.
		mCameraPreview
				.setPhotoTakenCallback(new PhotoTakenCallaback() {
					@Override
					public void onPhotoTakenCallaback(final Bitmap bmp) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mStitchImageView.setImageBitmap(bmp);
							}
						});
					}
				});

		mButtonTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraPreview.takePicture();
			}
		});

		mButtonStitchPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraPreview.forceStitching();
			}
		});

		// The icon starts at flash-off. Each click toggles the mode in the preview and picks the
		// icon from the returned name; any mode string other than auto, on or off also shows the
		// off icon.
		mButtonFlashMode.setImageResource(R.drawable.ic_viewfinder_flash_off);
		mButtonFlashMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String mode = mCameraPreview.toggleFlashMode();

					if (mode.equals(Parameters.FLASH_MODE_AUTO)) {
						mButtonFlashMode
								.setImageResource(R.drawable.ic_viewfinder_flash_auto);
					} else if (mode.equals(Parameters.FLASH_MODE_ON)) {
						mButtonFlashMode
								.setImageResource(R.drawable.ic_viewfinder_flash_on);
					} else if (mode.equals(Parameters.FLASH_MODE_OFF)) {
						mButtonFlashMode
								.setImageResource(R.drawable.ic_viewfinder_flash_off);
					} else {
						mButtonFlashMode
								.setImageResource(R.drawable.ic_viewfinder_flash_off);
					}
					mButtonFlashMode.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The label adds one, so index 0 is shown as the first image.
		updateImageNumber(0);

		mButtonStitchPicture.setVisibility(View.INVISIBLE);

		// BIND_AUTO_CREATE creates the service if it is not running; BIND_IMPORTANT raises its
		// priority to that of this client.
		bindService(intent, mServiceConnection, Context.BIND_IMPORTANT
				| Context.BIND_AUTO_CREATE);
	}

	/**
	 * Without a compass sensor, automatic mode is switched off and the manual shutter shown; with
	 * one, the user is asked through DIALOG_ALERT_AUTO.
	 */
	private void showAutoIfNeeded() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_COMPASS)) {
			mCameraPreview.setAutomode(false);
			mButtonTakePicture.setVisibility(View.VISIBLE);
		} else {
			showDialog(DIALOG_ALERT_AUTO);
		}
	}

	/**
	 * Overlay showing part of the last taken image; built on the first addImagePart call only.
	 */
	ImagePart mImagePart;

	/**
	 * Later calls are ignored once the overlay exists, so its position and size are fixed by the
	 * first call.
	 */
	public void addImagePart(int x, int y, int w, int h) {

		if (mImagePart == null) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.CameraLayout);

			mImagePart = new ImagePart(this);

			mImagePart.setXYWH(x, y, w, h);

			layout.addView(mImagePart, 3); // index 3 means 4th layer 0-based
		}
	}

	/**
	 * Does nothing before addImagePart has run; otherwise the redraw is posted to the activity's
	 * handler thread.
	 */
	public void updateLastTakenImage(final Bitmap bmp) {
		if (mImagePart != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mImagePart.updateBitmap(bmp);
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs the display rotation index, one of the four Surface rotation constants.
		int rotationIndex = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		Debug.d("rotationIndex=" + rotationIndex);
	}

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	public final static int DIALOG_LOADING = 0;
	public final static int DIALOG_LOAD_PROGRESS = 1;
	public final static int DIALOG_ALERT_BEFORE_EXIT = 2;
	public final static int DIALOG_ALERT_AUTO = 3;
	public final static int DIALOG_ALERT_GPS = 4;
	public final static int DIALOG_ALERT_PROMPT_STITCH = 5;
	public final static int DIALOG_EXPOSURE = 6;

	/**
	 * Read by onCreateDialog when the dialog is built, so they must be set before showDialog.
	 */
	private String m_LoadingMessage = "";
	private String m_LoadingProgressMessage = "";

	/**
	 * Managed dialogs are cached per id; the message takes effect only when the dialog is built,
	 * and hideProgressDialog uses removeDialog so the next call rebuilds it with the new message.
	 */
	public synchronized void createProgressDialog(String message) {
		m_LoadingProgressMessage = message;
		showDialog(DIALOG_LOAD_PROGRESS);
	}

	/**
	 * Hold the most recently built dialogs; setProgressDialogProgress does nothing until the first
	 * progress dialog exists.
	 */
	ProgressDialog m_ProgressDialog = null;
	ProgressDialog m_LoadingDialog = null;

	public synchronized void setProgressDialogProgress(int value) {
		if (m_ProgressDialog != null)
			m_ProgressDialog.setProgress(value);
	}

	public synchronized void hideProgressDialog() {
		removeDialog(DIALOG_LOAD_PROGRESS);
	}

	public synchronized void createLoadingDialog(String message) {
		m_LoadingMessage = message;
		showDialog(DIALOG_LOADING);
	}

	public synchronized void hideLoadingDialog() {
		removeDialog(DIALOG_LOADING);
	}

	/**
	 * Set when the location-settings screen returns; onResume consumes it once.
	 */
	boolean m_ShowAutoAlertDialog = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GPS_SETTINGS_CODE) {
			m_ShowAutoAlertDialog = true;
		}
	}

	/**
	 * Runs on every showing of the exposure dialog, cached or not. The seek bar is zero-based, so
	 * the range is shifted by the minimum: with min -2, max 2 and current 0, max becomes 4 and
	 * progress 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_EXPOSURE) {
			mSeekBarExposure.setMax(mCameraPreview.mMaxExposure
					- mCameraPreview.mMinExposure);
			mSeekBarExposure.setProgress(mCameraPreview.getExposure()
					- mCameraPreview.mMinExposure);
		}
	}

	SeekBar mSeekBarExposure = null;

	/**
	 * Builders call show themselves and return the shown dialog. A dialog built here is reused for
	 * its id until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING:
			m_LoadingDialog = new ProgressDialog(this);
			m_LoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_LoadingDialog.setMessage(m_LoadingMessage);
			m_LoadingDialog.setCancelable(false);
			m_LoadingDialog.show();
			return m_LoadingDialog;
		case DIALOG_LOAD_PROGRESS:
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setMessage(m_LoadingProgressMessage);
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			return m_ProgressDialog;
		case DIALOG_ALERT_BEFORE_EXIT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_dialog_unsaved_title));
			builder.setMessage(getString(R.string.photaf_dialog_unsaved));
			builder.setPositiveButton(getString(R.string.photaf_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCameraPreview.forceStitching();
						}
					});
			builder.setNegativeButton(getString(R.string.photaf_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No discards the session: the file is deleted when a name was given,
							// stitching is cancelled and the activity finishes.
							if (!mFileName.equals("")) {
								PhotoStorage.deletePhotoFile(mFileName);
							}
							mCameraPreview.cancelStitch();
							NewPanoramaActivity.this.finish();
						}
					});
			return builder.show();
		}
		case DIALOG_ALERT_AUTO: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_dialog_automode_title));
			builder.setMessage(getString(R.string.photaf_dialog_automode));
			builder.setPositiveButton(getString(R.string.photaf_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes keeps the static camera icon and enables automatic capture; No
							// shows the right arrow, disables automatic capture and reveals the
							// manual shutter.
							updateArrowDirection(Direction.DirectionOnTarget);
							mCameraPreview.setAutomode(true);
						}
					});
			builder.setNegativeButton(getString(R.string.photaf_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateArrowDirection(Direction.DirectionGoRight);
							mCameraPreview.setAutomode(false);
							mButtonTakePicture.setVisibility(View.VISIBLE);
						}
					});
			return builder.show();
		}
		case DIALOG_ALERT_GPS: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_prompt_gps_title));
			builder.setMessage(getString(R.string.photaf_prompt_gps));
			builder.setPositiveButton(getString(R.string.photaf_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The result returns to onActivityResult, which sets the flag that
							// makes onResume ask the automatic-mode question.
							startActivityForResult(intent, GPS_SETTINGS_CODE);
						}
					});
			builder.setNegativeButton(getString(R.string.photaf_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!mSettings.getManualMode()) {
								showAutoIfNeeded();
							}
						}
					});
			return builder.show();
		}
		case DIALOG_ALERT_PROMPT_STITCH: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_prompt_stitch_title));
			builder.setMessage(getString(R.string.photaf_prompt_stitch));
			builder.setPositiveButton(getString(R.string.photaf_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCameraPreview.stitchPanorama();
						}
					});
			builder.setNegativeButton(getString(R.string.photaf_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No cancels stitching, saves the preview configuration and finishes
							// without stitching.
							mCameraPreview.cancelStitch();
							mCameraPreview.saveConfiguration();
							NewPanoramaActivity.this.finish();
						}
					});
			return builder.show();
		}
		case DIALOG_EXPOSURE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.photaf_exposure_dialog_title));
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.exposure, null);
			builder.setView(layout);
			mSeekBarExposure = (SeekBar) layout
					.findViewById(R.id.seekBarExposure);

			mSeekBarExposure
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Progress is shifted back by the minimum: with min -2, progress 3
							// gives 1, shown as "+1"; zero and negative values are shown without a
							// sign.
							int exposureValue = progress
									+ mCameraPreview.mMinExposure;
							String exposureValueString = Integer
									.toString(exposureValue);
							if (exposureValue > 0) {
								exposureValueString = "+"
										+ exposureValueString;
							}
							mTextViewExposureVal
									.setText(exposureValueString);
						}
					});

			// Assigned before onPrepareDialog sets the progress, so the listener's first call
			// finds the text view.
			mTextViewExposureVal = (TextView) layout
					.findViewById(R.id.textViewExposureVal);

			builder.setPositiveButton(getString(R.string.photaf_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Applies the same shift as the label; Cancel leaves the camera
							// exposure unchanged.
							int value = mSeekBarExposure.getProgress()
									+ mCameraPreview.mMinExposure;
							mCameraPreview.setExposure(value);
						}
					});
			builder.setNegativeButton(getString(R.string.photaf_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			return builder.show();
		}
		}

		// Ids not handled above fall to the base class.
		return super.onCreateDialog(id);
	}

	public void updateImageNumber(int number) {
		mTextViewImageNumber.setText(getString(R.string.photaf_image_label)
				+ (number + 1));
	}

	/**
	 * The debug view is hidden in onCreate, so this text is only visible if that visibility
	 * changes.
	 */
	public void updateDebugText(String text) {
		mTextViewDebug.setText(text);
	}

	/**
	 * With images taken, the exit dialog decides between stitching and discarding; otherwise any
	 * named file is deleted and stitching cancelled before the default back handling finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (mCameraPreview.getNumberOfImages() > 0) {
			showDialog(DIALOG_ALERT_BEFORE_EXIT);
		} else {
			if (!mFileName.equals("")) {
				PhotoStorage.deletePhotoFile(mFileName);
				mCameraPreview.cancelStitch();
			}
			super.onBackPressed();
		}
	}

	TextView mTextViewExposureVal;

	/**
	 * Undoes onResume: releases the wake lock, unmutes the system stream, stops geotagging and
	 * releases the camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Debug.d("NewPanoramaActivity: OnPause");

		if (mWakeLock != null) {
			mWakeLock.release();
		}

		if (!mPlayShutterSound) {
			if (mAudioManager != null) {
				try {
					mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM,
							false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (mCameraPreview != null) {
			try {
				mCameraPreview.stopGeotagging();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mCamera != null) {
			if (mCameraPreview != null) {
				// The preview gets null before release, so it no longer holds the released camera.
				mCameraPreview.setCamera(null);
			}
			mCamera.release();
			mCamera = null;
			Debug.d("NewPanoramaActivity: Camera Released");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// returns the id of the first back-facing camera
	public static int getBackCameraId() {
		CameraInfo ci = new CameraInfo();
		for (int i = 0 ; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == CameraInfo.CAMERA_FACING_BACK) return i;
		}
		return -1; // No back-facing camera found
	}

	/**
	 * Acquires the wake lock, mutes the system stream when shutter sound is off, reads the
	 * intent's file name, opens the back camera and then shows any pending automatic-mode
	 * question.
	 */
	@Override
	protected void onResume() {
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}

		if (!mPlayShutterSound) {
			if (mAudioManager != null) {
				try {
					mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM,
							true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		Debug.d("NewPanoramaActivity: onResume");
		super.onResume();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Only the new-panorama action code sets the file name and the preview's folder; other
			// codes or a missing code (-1) leave them unchanged.
			int action = bundle.getInt(MainMenuActivity.actionCode, -1);
			if (action == MainMenuActivity.activityCodeNew) {
				mFileName = bundle.getString("FileName");
				mCameraPreview.setFolderName(mFileName);
			}
		}

		// Reopened on every resume to pair with the release in onPause.
		mCamera = Camera.open(getBackCameraId());

		Debug.d("NewPanoramaActivity: Camera Opened");
		if (mCamera == null) {
			Debug.e("Camera Open fail!!!");
		}

		mCameraPreview.setCamera(mCamera);

		// The flag is cleared first, so the question appears once per return from location
		// settings.
		if (m_ShowAutoAlertDialog) {
			m_ShowAutoAlertDialog = false;
			if (!mSettings.getManualMode()) {
				showAutoIfNeeded();
			}
		}
	}

	/**
	 * Stops the preview, unbinds the service if bound and unregisters both bubble levels' sensor
	 * listeners.
	 */
	@Override
	protected void onDestroy() {
		if (mCameraPreview != null) {
			mCameraPreview.stop();
		}
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		if (mBubbleLevelHoriz != null) {
			mBubbleLevelHoriz.unregisterSensorEvents();
		}
		if (mBubbleLevelVert != null) {
			mBubbleLevelVert.unregisterSensorEvents();
		}
		super.onDestroy();
	}

	/**
	 * Each button is checked for null, so this can be called before onCreate has found every view.
	 */
	public void setButtonsEnabled(boolean enable) {
		if (mButtonFlashMode != null) {
			mButtonFlashMode.setEnabled(enable);
		}
		if (mButtonStitchPicture != null) {
			mButtonStitchPicture.setEnabled(enable);
		}
		if (mButtonTakePicture != null) {
			mButtonTakePicture.setEnabled(enable);
		}
		if (mButtonToggleExposure != null) {
			mButtonToggleExposure.setEnabled(enable);
		}
		if (mButtonToggleWhiteBalance != null) {
			mButtonToggleWhiteBalance.setEnabled(enable);
		}
	}

	public void hideTakeImageButton() {
		if (mButtonTakePicture != null) {
			mButtonTakePicture.setVisibility(View.INVISIBLE);
		}
	}

	public void showTakeImageButton() {
		if (mButtonTakePicture != null) {
			mButtonTakePicture.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removing the pending hide first gives the latest message its full second: calls at 0 ms and
	 * 500 ms hide the text at 1500 ms.
	 */
	public void showHoldStilMsg() {
		mTextViewStill.setText(R.string.photaf_hold_still);
		mTextViewStill.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mHideStill);
		mHandler.postDelayed(mHideStill, 1000);
	}

	/**
	 * Shares mHideStill with the hold-still message, so whichever was shown last sets the hide
	 * time, here 3000 ms.
	 */
	public void showRecommendFinish() {
		mTextViewStill.setText(R.string.photaf_recommend_finish);
		mTextViewStill.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mHideStill);
		mHandler.postDelayed(mHideStill, 3000);
	}

	private void hideHoldStilMsg() {
		mTextViewStill.setVisibility(View.INVISIBLE);
	}

	public void updateDistanceFactor(float distanceFactor) {
		mImageViewArrow.updateDurationFactor(distanceFactor);
	}

	/**
	 * Each direction pairs a bitmap with an animation; on-target shows the still camera icon, none
	 * clears the image, and any other value falls back to the animated right arrow.
	 */
	public void updateArrowDirection(Direction dir) {
		switch (dir) {
		case DirectionGoLeft: {
			mImageViewArrow.setImageBitmap(mImageArrowLeft);
			mImageViewArrow.animateLeft();
		}
			break;
		case DirectionGoRight: {
			mImageViewArrow.setImageBitmap(mImageArrowRight);
			mImageViewArrow.animateRight();
		}
			break;
		case DirectionGoUp: {
			mImageViewArrow.setImageBitmap(mImageArrowUp);
			mImageViewArrow.animateUp();
		}
			break;
		case DirectionGoDown: {
			mImageViewArrow.setImageBitmap(mImageArrowDown);
			mImageViewArrow.animateDown();
		}
			break;
		case DirectionOnTarget: {
			mImageViewArrow.setImageBitmap(mImageCamera);
			mImageViewArrow.stopAnimation();
		}
			break;
		case DirectionNone: {
			mImageViewArrow.setImageBitmap(null);
			mImageViewArrow.stopAnimation();
		}
			break;
		default: {
			mImageViewArrow.setImageBitmap(mImageArrowRight);
			mImageViewArrow.animateRight();
		}
			break;
		}
		mImageViewArrow.invalidate();
	}

	public void showStitchButton() {
		mButtonStitchPicture.setVisibility(View.VISIBLE);
	}

	/**
	 * Center and camera keys are always consumed, but take a picture only when automatic mode is
	 * off.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (mCameraPreview != null) {
				if (!mCameraPreview.getAutoMode()) {
					mCameraPreview.takePicture();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created during construction, so its posts run on the thread that built the activity.
	 */
	private Handler mHandler = new Handler();

	/**
	 * One shared instance, so removeCallbacks can cancel a pending hide before a new one is
	 * scheduled.
	 */
	Runnable mHideStill = new Runnable() {

		@Override
		public void run() {
			hideHoldStilMsg();
		}
	};

	/**
	 * Draws its own fixed-size bitmap at (mX, mY) at reduced opacity; updateBitmap repaints that
	 * bitmap's contents.
	 */
	class ImagePart extends View {

		Paint mPaint;
		Bitmap mBitmap;
		Canvas mCanvas;

		int mX = 0;
		int mY = 0;

		public ImagePart(Context context) {
			super(context);
			// Makes sure onDraw is called for this view.
			setWillNotDraw(false);
			mPaint = new Paint();
			// Alpha of 80 percent: 255 * 80 / 100 = 204 in integer arithmetic.
			mPaint.setAlpha((255 * 80) / 100);
		}

		/**
		 * Width and height must be positive for Bitmap.createBitmap.
		 */
		public void setXYWH(int x, int y, int w, int h) {
			mX = x;
			mY = y;
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, mX, mY, mPaint);
			}
		}

		/**
		 * Copies the right-hand strip of the source whose aspect ratio matches the overlay and
		 * scales it to fill. For a 200x100 overlay (ratio 2.0) and a 1600x600 source, the strip is
		 * 1200 wide, from x 400 to 1600, rows 0 to 599. A null source drops the overlay bitmap so
		 * nothing is drawn; postInvalidate allows calls from any thread.
		 */
		public void updateBitmap(Bitmap bmp) {

			if (mCanvas != null && bmp != null) {
				float ratioDestination = ((float) mBitmap.getWidth())
						/ mBitmap.getHeight();

				int sourceTrimWidth = (int) (bmp.getHeight() * ratioDestination);

				Rect source = new Rect(bmp.getWidth() - sourceTrimWidth, 0,
						bmp.getWidth(), bmp.getHeight() - 1);
				Rect destination = new Rect(0, 0, mBitmap.getWidth(),
						mBitmap.getHeight());

				mCanvas.drawBitmap(bmp, source, destination, null);
			} else {
				mCanvas = null;
				mBitmap = null;
			}
			postInvalidate();

		}
	}

	public void recommendToStitch() {
		showRecommendFinish();
	}

	/**
	 * Uses the application context and a long toast.
	 */
	public void reportSensorInaccuracy() {
		Toast.makeText(getApplicationContext(),
				getApplicationContext().getString(R.string.photaf_calibrate_compass), Toast.LENGTH_LONG).show();
	}

}
