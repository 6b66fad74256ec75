package com.quarirex.photaf.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.utils.AxisSwap;
import com.quarirex.photaf.utils.CameraResolution;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import obg1.Photaf.R;

/**
 * The camera preview of the capture screen. It runs the camera that NewPanoramaActivity hands it,
 * follows the compass heading to guide the user (and, in auto mode, to shoot when the next image
 * is in place), saves each picture in the panorama's folder under the next index, and feeds the
 * pictures to a background stitching session of StitchingService.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {

	public enum Direction {
		DirectionGoLeft, DirectionGoRight, DirectionGoUp, DirectionGoDown, DirectionOnTarget, DirectionNone
	}

	public interface PhotoTakenCallaback {
		void onPhotoTakenCallaback(Bitmap bmp);
	}

	/** A heading that stays within this many degrees counts as still. */
	static final float STILL_DEGREES = 1.5f;
	/** How long the heading must stay still before an automatic picture, in ms. */
	static final long STILL_TIME = 500;

	public int mMinExposure = 0;
	public int mMaxExposure = 0;

	private NewPanoramaActivity mActivity;
	private PhotafSettings mSettings;
	private OrientationUtil mOrientationUtil;
	private SensorManager mSensorManager;
	private Camera mCamera;
	private boolean mSurfaceReady = false;
	private boolean mPreviewRunning = false;
	private StitchImageView mStitchImageView;
	private View mFlashButton;
	private View mExposureButton;
	private View mWhiteBalanceButton;
	private PhotoTakenCallaback mPhotoTakenCallback;
	private StitchingService mStitchingService;
	private List<StitchConfiguration> mPendingJobs = new ArrayList<StitchConfiguration>();

	private String mFolderName = "";
	private String mFlashMode = Parameters.FLASH_MODE_OFF;
	private String mWhiteBalance = Parameters.WHITE_BALANCE_AUTO;
	private int mExposure = 0;
	private int mRotation = 0;
	private float mPhotoHorizontalFOV = 60;

	private boolean mAutoMode = false;
	private boolean mTakingPicture = false;
	private boolean mStitchWhenSaved = false;
	private boolean mStitchStarted = false;
	private boolean mSessionOpen = false;
	private boolean mFullTurn = false;
	private int mNumberOfImages = 0;

	// Compass: headings in degrees, 0 to 360
	private float[] mAccels = new float[3];
	private float[] mMags = new float[3];
	private float[] mValues = new float[3];
	private float[] mRotationIn = new float[16];
	private float[] mRotationOut = new float[16];
	private float[] mOrientation = new float[3];
	private boolean mHaveHeading = false;
	private float mCurrentAngle = 0;
	private float mStillAngle = 0;
	private long mStillSince = 0;
	private boolean mReportedInaccuracy = false;
	private Direction mDirection = Direction.DirectionNone;

	// Headings of the pictures taken: the first, the last, and the turn since the first
	private float mPictureAngle = 0;
	private boolean mPictureHasAngle = false;
	private float mFirstAngle = 0;
	private float mLastAngle = 0;
	private float mTurned = 0;
	private boolean mAnglesKnown = false;

	private boolean mGeoTagging = false;
	private Location mLocation = null;
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof NewPanoramaActivity) {
			mActivity = (NewPanoramaActivity) context;
		}
		mSettings = new PhotafSettings(context);
		mPhotoHorizontalFOV = mSettings.getHFOV();
		mOrientationUtil = new OrientationUtil(context);
		mSensorManager = mOrientationUtil.getSensorManager();
		getHolder().addCallback(this);
	}

	public void setStitchImageView(StitchImageView stitchImageView) {
		mStitchImageView = stitchImageView;
	}

	public void setToggleFlashButton(View button) {
		mFlashButton = button;
	}

	public void setToggleExposureButton(View button) {
		mExposureButton = button;
	}

	public void setToggleWhiteBalanceButton(View button) {
		mWhiteBalanceButton = button;
	}

	public void setPhotoTakenCallback(PhotoTakenCallaback callback) {
		mPhotoTakenCallback = callback;
	}

	public void setFolderName(String folderName) {
		mFolderName = folderName;
	}

	public int getNumberOfImages() {
		return mNumberOfImages;
	}

	public boolean getAutoMode() {
		return mAutoMode;
	}

	public void setAutomode(boolean autoMode) {
		mAutoMode = autoMode;
		if (mActivity != null) {
			if (autoMode)
				mActivity.hideTakeImageButton();
			else
				mActivity.showTakeImageButton();
		}
	}

	/**
	 * Jobs queued while the service is not bound wait here and go to it once it is.
	 */
	public void setStitchingService(StitchingService stitchingService) {
		mStitchingService = stitchingService;
		if (mStitchingService != null) {
			for (StitchConfiguration job : mPendingJobs)
				mStitchingService.addToQueue(job, null);
			mPendingJobs.clear();
		}
	}

	/**
	 * Takes the camera the activity opened (null when it releases it). The preview, picture size,
	 * flash, white balance and exposure are set up anew each time.
	 */
	public void setCamera(Camera camera) {
		if (camera == null) {
			stopPreview();
			stopListeningToSensors();
			removeLocationUpdates();
			mCamera = null;
			return;
		}
		mCamera = camera;
		// A picture still under way when the camera was released never arrives
		if (mTakingPicture)
			pictureDone();
		try {
			setupParameters();
		} catch (Exception e) {
			e.printStackTrace();
		}
		startPreview();
		startListeningToSensors();
		if (mGeoTagging)
			requestLocationUpdates();
	}

	private void setupParameters() {
		Parameters p = mCamera.getParameters();

		// The picture size the splash chose for the resolution mode
		int mode = mSettings.getResolutionMode();
		int width = mSettings.getCameraResWidth(mode);
		int height = mSettings.getCameraResHeight(mode);
		List<Size> pictureSizes = p.getSupportedPictureSizes();
		if (pictureSizes != null && findSize(pictureSizes, width, height) == null) {
			CameraResolution.PictureSize best = CameraResolution.findBestSize(new ArrayList<Size>(pictureSizes), mode);
			width = best.width;
			height = best.height;
		}
		p.setPictureSize(width, height);
		Size previewSize = findPreviewSize(p.getSupportedPreviewSizes(), (float) width / height);
		if (previewSize != null)
			p.setPreviewSize(previewSize.width, previewSize.height);

		mRotation = getPictureRotation();
		p.setRotation(mRotation);

		List<String> flashModes = p.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(mFlashMode))
			p.setFlashMode(mFlashMode);
		List<String> whiteBalances = p.getSupportedWhiteBalance();
		if (whiteBalances != null && whiteBalances.contains(mWhiteBalance))
			p.setWhiteBalance(mWhiteBalance);
		mMinExposure = p.getMinExposureCompensation();
		mMaxExposure = p.getMaxExposureCompensation();
		if (!SplashScreenActivity.mBoughtExposure)
			mExposure = 0;
		mExposure = Math.max(mMinExposure, Math.min(mMaxExposure, mExposure));
		p.setExposureCompensation(mExposure);

		mCamera.setParameters(p);
		mCamera.setDisplayOrientation(mRotation);

		// A picture turned upright spans the camera's vertical view angle across
		float angle = 0;
		try {
			angle = (mRotation % 180 == 0) ? p.getHorizontalViewAngle() : p.getVerticalViewAngle();
		} catch (Exception e) {
			Debug.d("No view angle from the camera");
		}
		mPhotoHorizontalFOV = (angle > 0 && angle < 180) ? angle : mSettings.getHFOV();
		if (mStitchImageView != null)
			mStitchImageView.updatePhotoHorizontalFOV(mPhotoHorizontalFOV);

		int flashCount = 0;
		if (flashModes != null)
			for (String m : FLASH_ORDER)
				if (flashModes.contains(m))
					flashCount++;
		setVisible(mFlashButton, flashCount > 1);
		setVisible(mWhiteBalanceButton, whiteBalances != null && whiteBalances.size() > 1);
		setVisible(mExposureButton, SplashScreenActivity.mBoughtExposure && mMaxExposure > mMinExposure);
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private static Size findSize(List<Size> sizes, int width, int height) {
		for (Size s : sizes)
			if (s.width == width && s.height == height)
				return s;
		return null;
	}

	/** The largest preview size with the picture's aspect ratio, else the closest ratio. */
	private static Size findPreviewSize(List<Size> sizes, float ratio) {
		Size best = null;
		float bestDiff = Float.MAX_VALUE;
		if (sizes == null)
			return null;
		for (Size s : sizes) {
			float diff = Math.abs((float) s.width / s.height - ratio);
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}

	/** Degrees the back camera's image turns to show upright in the current screen rotation. */
	private int getPictureRotation() {
		int id = NewPanoramaActivity.getBackCameraId();
		if (id < 0)
			return 0;
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(id, info);
		int degrees = mOrientationUtil.getRotation() * 90;
		return (info.orientation - degrees + 360) % 360;
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady || mPreviewRunning)
			return;
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
			mPreviewRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopPreview() {
		if (mCamera != null && mPreviewRunning) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mPreviewRunning = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		stopPreview();
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		mSurfaceReady = false;
	}

	/** Cycles off, auto and on among the modes the camera offers; returns the mode now set. */
	static final String[] FLASH_ORDER = { Parameters.FLASH_MODE_OFF, Parameters.FLASH_MODE_AUTO, Parameters.FLASH_MODE_ON };

	public String toggleFlashMode() {
		Parameters p = mCamera.getParameters();
		List<String> supported = p.getSupportedFlashModes();
		int index = 0;
		for (int i = 0; i < FLASH_ORDER.length; i++)
			if (FLASH_ORDER[i].equals(mFlashMode))
				index = i;
		for (int k = 1; k <= FLASH_ORDER.length && supported != null; k++) {
			String next = FLASH_ORDER[(index + k) % FLASH_ORDER.length];
			if (supported.contains(next)) {
				mFlashMode = next;
				break;
			}
		}
		p.setFlashMode(mFlashMode);
		mCamera.setParameters(p);
		return mFlashMode;
	}

	/** Moves to the camera's next white balance mode. */
	public void toggleWhiteBalance() {
		if (mCamera == null)
			return;
		Parameters p = mCamera.getParameters();
		List<String> supported = p.getSupportedWhiteBalance();
		if (supported == null || supported.isEmpty())
			return;
		int index = supported.indexOf(mWhiteBalance);
		mWhiteBalance = supported.get((index + 1) % supported.size());
		p.setWhiteBalance(mWhiteBalance);
		mCamera.setParameters(p);
	}

	public int getExposure() {
		return mExposure;
	}

	/** Exposure compensation in steps; only once the exposure adjustment is bought. */
	public void setExposure(int value) {
		if (!SplashScreenActivity.mBoughtExposure || mCamera == null)
			return;
		mExposure = Math.max(mMinExposure, Math.min(mMaxExposure, value));
		Parameters p = mCamera.getParameters();
		p.setExposureCompensation(mExposure);
		mCamera.setParameters(p);
	}

	public void startGeoTagging() {
		mGeoTagging = true;
		requestLocationUpdates();
	}

	public void stopGeotagging() {
		removeLocationUpdates();
	}

	private void requestLocationUpdates() {
		LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return;
		try {
			Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null && mLocation == null)
				mLocation = last;
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeLocationUpdates() {
		LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager != null)
			manager.removeUpdates(mLocationListener);
	}

	private void startListeningToSensors() {
		if (mSensorManager == null)
			return;
		mSensorManager.unregisterListener(this);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null && magnetic != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void stopListeningToSensors() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	/**
	 * The heading is worked out as StitchImageView does, so the frame it draws and the pictures
	 * taken here agree.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] raw = { event.values[0], event.values[1], event.values[2] };
		AxisSwap.canonicalToWorld(mOrientationUtil.getRotation(), raw, mValues);
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(mValues, 0, mAccels, 0, 3);
			return;
		}
		if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
			return;
		System.arraycopy(mValues, 0, mMags, 0, 3);
		if (!SensorManager.getRotationMatrix(mRotationIn, null, mAccels, mMags))
			return;
		SensorManager.remapCoordinateSystem(mRotationIn, SensorManager.AXIS_Y, SensorManager.AXIS_Z, mRotationOut);
		SensorManager.getOrientation(mRotationOut, mOrientation);
		float angle = (float) Math.toDegrees(mOrientation[0]);
		if (angle < 0)
			angle += 360;
		if (angle >= 360)
			angle -= 360;
		onHeading(angle, SystemClock.uptimeMillis());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor != null && sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
				&& accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && !mReportedInaccuracy) {
			mReportedInaccuracy = true;
			if (mActivity != null)
				mActivity.reportSensorInaccuracy();
		}
	}

	/** a - b, taken the short way round: -180 to 180. */
	static float angleDiff(float a, float b) {
		float d = (a - b) % 360;
		if (d > 180)
			d -= 360;
		else if (d <= -180)
			d += 360;
		return d;
	}

	/**
	 * Degrees from the next target (last picture's heading plus one field of view) to the
	 * heading, across the 0/360 seam the way StitchImageView draws it. Negative: short of it.
	 */
	float distanceFromTarget(float heading) {
		float target = mLastAngle + mPhotoHorizontalFOV;
		if (target >= 360)
			target -= 360;
		float distance = heading - target;
		float maxAngle = 360 - 2 * mPhotoHorizontalFOV;
		if (Math.abs(distance) > maxAngle) {
			if (target > maxAngle)
				distance = heading + 360 - target;
			else if (heading > maxAngle)
				distance = heading - (target + 360);
		}
		return distance;
	}

	private float minOverlap() {
		return mStitchImageView != null ? mStitchImageView.mMinOverlapPercentage : 0.2f;
	}

	private float maxOverlap() {
		return mStitchImageView != null ? mStitchImageView.mMaxOverlapPercentage : 0.4f;
	}

	/**
	 * The next picture belongs where it overlaps the last one by the window StitchImageView draws
	 * green. The arrow points there; in auto mode the picture is taken once the phone is held
	 * still in the window.
	 */
	void onHeading(float heading, long now) {
		if (!mHaveHeading || Math.abs(angleDiff(heading, mStillAngle)) > STILL_DEGREES) {
			mStillAngle = heading;
			mStillSince = now;
		}
		mHaveHeading = true;
		mCurrentAngle = heading;
		if (mActivity == null || mStitchStarted || mFullTurn || mCamera == null)
			return;

		Direction direction = Direction.DirectionOnTarget;
		if (mNumberOfImages > 0 && mAnglesKnown) {
			float distance = distanceFromTarget(heading);
			float windowStart = -mPhotoHorizontalFOV * maxOverlap();
			float windowEnd = -mPhotoHorizontalFOV * minOverlap();
			if (distance > windowEnd)
				direction = Direction.DirectionGoLeft;
			else if (distance < windowStart)
				direction = Direction.DirectionGoRight;
			mActivity.updateDistanceFactor((distance - (windowStart + windowEnd) / 2) / mPhotoHorizontalFOV);
		} else if (!mAutoMode) {
			return;
		}
		if (direction != mDirection) {
			mDirection = direction;
			mActivity.updateArrowDirection(direction);
		}

		if (mAutoMode && !mTakingPicture && direction == Direction.DirectionOnTarget) {
			if (now - mStillSince >= STILL_TIME)
				takePicture();
			else
				mActivity.showHoldStilMsg();
		}
	}

	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			onJpeg(data);
		}
	};

	public void takePicture() {
		if (mCamera == null || mTakingPicture || mStitchStarted)
			return;
		mTakingPicture = true;
		mPictureAngle = mCurrentAngle;
		mPictureHasAngle = mHaveHeading;
		if (mActivity != null)
			mActivity.setButtonsEnabled(false);
		if (mStitchImageView != null)
			mStitchImageView.onBeforePictureTaken();
		try {
			mCamera.takePicture(mShutterCallback, null, mJpegCallback);
		} catch (RuntimeException e) {
			e.printStackTrace();
			mTakingPicture = false;
			if (mActivity != null)
				mActivity.setButtonsEnabled(true);
		}
	}

	/**
	 * Saves the picture under the next index, shows it, hands it to the stitching session and
	 * keeps count of the turn.
	 */
	private void onJpeg(byte[] data) {
		mPreviewRunning = false;
		startPreview();
		if (data == null || data.length == 0) {
			Debug.e("CameraPreview: no picture data");
			pictureDone();
			return;
		}
		int index = mNumberOfImages;
		String path = PhotoStorage.getFilePathByIndex(mFolderName, index);
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			pictureDone();
			return;
		}
		mNumberOfImages = index + 1;

		if (mPictureHasAngle) {
			if (index == 0 || !mAnglesKnown) {
				mFirstAngle = mPictureAngle;
				mTurned = 0;
				mAnglesKnown = true;
			} else {
				mTurned += angleDiff(mPictureAngle, mLastAngle);
			}
			mLastAngle = mPictureAngle;
		}

		if (index == 0) {
			mSessionOpen = true;
			queueJob(newJob(BackgroundState.BG_START));
		}
		StitchConfiguration add = newJob(BackgroundState.BG_ADD);
		add.mFileName = path;
		queueJob(add);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (mStitchImageView != null)
			mStitchImageView.onAfterPictureTaken();
		if (mPhotoTakenCallback != null)
			mPhotoTakenCallback.onPhotoTakenCallaback(bmp);
		if (mActivity != null) {
			int w = getWidth();
			int h = getHeight();
			if (w > 0 && h > 0) {
				mActivity.addImagePart(0, 0, (int) (w * (minOverlap() + maxOverlap()) / 2), h);
				mActivity.updateLastTakenImage(bmp);
			}
			mActivity.updateImageNumber(mNumberOfImages);
			if (mNumberOfImages > 1)
				mActivity.showStitchButton();
		}
		mDirection = Direction.DirectionNone;
		pictureDone();

		if (getCoverage() >= 360 && !mFullTurn) {
			mFullTurn = true;
			if (mActivity != null) {
				if (mAutoMode)
					mActivity.showDialog(NewPanoramaActivity.DIALOG_ALERT_PROMPT_STITCH);
				else
					mActivity.recommendToStitch();
			}
		}
	}

	private void pictureDone() {
		mTakingPicture = false;
		if (mActivity != null)
			mActivity.setButtonsEnabled(true);
		if (mStitchWhenSaved) {
			mStitchWhenSaved = false;
			if (mActivity != null)
				mActivity.hideLoadingDialog();
			stitchPanorama();
		}
	}

	/**
	 * Degrees the pictures cover. Without a compass it is estimated from the overlap the
	 * pictures are meant to have.
	 */
	float getCoverage() {
		if (mNumberOfImages == 0)
			return 0;
		if (mAnglesKnown)
			return Math.abs(mTurned) + mPhotoHorizontalFOV;
		return mPhotoHorizontalFOV + (mNumberOfImages - 1) * mPhotoHorizontalFOV * (1 - (minOverlap() + maxOverlap()) / 2);
	}

	private StitchConfiguration newJob(BackgroundState state) {
		StitchConfiguration job = new StitchConfiguration();
		job.m_BackgroundJob = true;
		job.mState = state;
		fillConfiguration(job);
		return job;
	}

	private void fillConfiguration(StitchConfiguration job) {
		job.m_FolderName = mFolderName;
		job.m_CurrentBitmapIndex = mNumberOfImages;
		job.m_PanoramaCoverage = Math.min(360, getCoverage());
		job.m_Angle = mAnglesKnown ? mFirstAngle : 0;
		if (mGeoTagging && mLocation != null) {
			job.m_HasGps = true;
			job.m_Latitude = mLocation.getLatitude();
			job.m_Longitude = mLocation.getLongitude();
		}
	}

	private void queueJob(StitchConfiguration job) {
		if (mStitchingService != null)
			mStitchingService.addToQueue(job, null);
		else
			mPendingJobs.add(job);
	}

	/** Stitches what has been taken, once the picture being saved is in. */
	public void forceStitching() {
		if (mTakingPicture) {
			mStitchWhenSaved = true;
			if (mActivity != null)
				mActivity.createLoadingDialog(getContext().getString(R.string.photaf_loading_images));
			return;
		}
		stitchPanorama();
	}

	/**
	 * Ends the session with BG_FINISH and opens StitchPanoramaActivity to follow it. Without the
	 * service bound there is no session to follow: the activity then stitches the folder anew.
	 */
	public void stitchPanorama() {
		if (mStitchStarted || mNumberOfImages == 0)
			return;
		mStitchStarted = true;
		StitchConfiguration finish = newJob(BackgroundState.BG_FINISH);
		boolean following = mStitchingService != null && mSessionOpen;
		if (following)
			mStitchingService.addToQueue(finish, null);
		mSessionOpen = false;
		mPendingJobs.clear();

		Intent intent = new Intent(getContext(), StitchPanoramaActivity.class);
		intent.putExtra("resume", following);
		intent.putExtra("m_CurrentBitmapIndex", finish.m_CurrentBitmapIndex);
		intent.putExtra("m_FolderName", finish.m_FolderName);
		intent.putExtra("m_PanoramaCoverage", finish.m_PanoramaCoverage);
		intent.putExtra("m_Angle", finish.m_Angle);
		if (finish.m_HasGps) {
			intent.putExtra("m_Latitude", finish.m_Latitude);
			intent.putExtra("m_Longitude", finish.m_Longitude);
		}
		getContext().startActivity(intent);
		if (mActivity != null)
			mActivity.finish();
	}

	/** Drops the background session, if one is open. */
	public void cancelStitch() {
		if (!mSessionOpen)
			return;
		mSessionOpen = false;
		queueJob(newJob(BackgroundState.BG_CANCEL));
	}

	/** Writes the folder's config JSON for the pictures taken, not stitched. */
	public void saveConfiguration() {
		if (mNumberOfImages == 0 || mFolderName.equals(""))
			return;
		StitchConfiguration configuration = new StitchConfiguration();
		fillConfiguration(configuration);
		configuration.m_IsStitched = false;
		StitchingService.saveToJsonObject(PhotoStorage.getStitchedConfigFilePath(mFolderName), configuration);
	}

	public void stop() {
		stopListeningToSensors();
		removeLocationUpdates();
		mGeoTagging = false;
	}
}
