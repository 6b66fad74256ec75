/*
 * Guides a panorama shot by drawing the last photo in the left half and a frame for the next photo
 * shifted by how far the compass heading is from a target heading. onBeforePictureTaken stores a
 * pending target one field of view past the current heading, and onAfterPictureTaken commits it.
 * Each sensor event recomputes the heading, the signed distance to the target and whether the
 * overlap is in range, then invalidates so onDraw colours the frame green or red. While no target
 * exists only a blue placeholder frame is drawn.
 */
package com.quarirex.photaf.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.utils.AxisSwap;

public class StitchImageView extends View implements SensorEventListener {

	private Bitmap mLastBitmap = null;
	private float mDistanceFromTarget = 0;
	private SensorManager mSensorManager = null;

	private float mPhotoHorizontalFOV = 60;
	/**
	 * Fractions of the field of view by which the next photo must overlap the last one.
	 */
	public float mMinOverlapPercentage = 0.2f;
	public float mMaxOverlapPercentage = 0.4f;
	private boolean mCanTakePicture = false;

	private static final int MATRIX_SIZE = 16;
	private float[] mRotation = new float[MATRIX_SIZE];
	private float[] mIndication = new float[MATRIX_SIZE];
	private boolean mIsReady = false;

	private float[] mMags = new float[3];
	private float[] mAccels = new float[3];
	private float[] mRotationMatrix = new float[MATRIX_SIZE];
	private float[] mOrientationValues = new float[3];
    private OrientationUtil mOrientationUtil;

	/**
	 * Degrees in [0, 360), with -1 meaning not yet set.
	 */
	private float mCurrentAngle = -1;
	private float mTargetAngle = -1;
	private float mTempTargetAngle = -1;

	public StitchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mOrientationUtil = new OrientationUtil( context );
        mSensorManager = mOrientationUtil.getSensorManager();
		loadSettings(context);
	}

	private void loadSettings(Context context) {
		// The cast throws when the context is not an Activity; that exception, like any other
		// settings failure, is only printed and the 60 degree default is kept.
		try {
			PhotafSettings settings = new PhotafSettings(
					((Activity) context));
			mPhotoHorizontalFOV = settings.getHFOV();
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updatePhotoHorizontalFOV(float hfov) {
		mPhotoHorizontalFOV = hfov;
		invalidate();
	}

	private void startListeningToSensors() {
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void stopListeningToSensors() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopListeningToSensors();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startListeningToSensors();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		int halfWidth = width / 2;
		Paint canvasPaint = new Paint();
		canvasPaint.setStyle(Style.FILL);
		canvasPaint.setColor(Color.TRANSPARENT);
		canvas.drawRect(new Rect(0, 0, width, height), canvasPaint);
		if (mLastBitmap != null && mTargetAngle >= 0) {
			int imageWidth = 0;
			int imageHeight = 0;
			float imageRatio = (float) mLastBitmap.getWidth()
					/ mLastBitmap.getHeight();
			// Fits the photo into the left half while keeping its ratio: an 800×300 view has a
			// 400×300 half, and a 4:3 photo (ratio 1.33, not above 400/300) gets 400×300. A wider
			// half fills the height instead.
			if (((float) halfWidth / height) <= imageRatio) {
				imageWidth = halfWidth;
				imageHeight = (int) (imageWidth / imageRatio);
			} else {
				imageHeight = height;
				imageWidth = (int) (imageHeight * imageRatio);
			}
			canvas.drawBitmap(mLastBitmap, null,
					new Rect(0, 0, imageWidth, imageHeight), null);
			drawPhotoBorder(canvas, 0, 0, imageWidth, imageHeight, Color.BLUE);
			// Converts degrees to pixels at one image width per field of view: −12° with a 400 px
			// photo and a 60° field gives −80 px, so the next frame starts at x 320.
			int offset = (int) ((mDistanceFromTarget * imageWidth) / mPhotoHorizontalFOV);
			if (mCanTakePicture)
				drawPhotoBorder(canvas, imageWidth + offset, 0, imageWidth,
						imageHeight, Color.GREEN);
			else
				drawPhotoBorder(canvas, imageWidth + offset, 0, imageWidth,
						imageHeight, Color.RED);
		} else
			drawPhotoBorder(canvas, 0, 0, halfWidth, height, Color.BLUE);
	}

	private void drawPhotoBorder(Canvas canvas, int offsetX, int offsetY,
			int width, int height, int color) {
		Paint borderPaint = new Paint();
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(color);
		borderPaint.setStrokeWidth(4);
		// Inset by 2 px so the 4 px stroke, which straddles the rectangle edge, stays inside the
		// given area.
		canvas.drawRect(new Rect(2 + offsetX, 2, width - 2 + offsetX,
				height - 2), borderPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;
		width = chooseDimension(widthMode, widthSize);
		height = chooseDimension(heightMode, heightSize);
		setMeasuredDimension(width, height);
	}

	private int chooseDimension(int mode, int size) {
		if (mode == View.MeasureSpec.AT_MOST
				|| mode == View.MeasureSpec.EXACTLY) {
			return size;
		} else {
			return getPreferredSize();
		}
	}

	private int getPreferredSize() {
		return 300;
	}

	public void setImageBitmap(Bitmap bmp) {
		mLastBitmap = bmp;
		invalidate();
	}

	public void onBeforePictureTaken() {
		// Wraps past 360, so 330 + 60 = 390 becomes 30; the target only changes once
		// onAfterPictureTaken is called.
		mTempTargetAngle = mCurrentAngle + mPhotoHorizontalFOV;
		if (mTempTargetAngle >= 360)
			mTempTargetAngle -= 360;
		invalidate();
	}

	public void onAfterPictureTaken() {
		mTargetAngle = mTempTargetAngle;
		invalidate();
	}

    float[] mTmp = new float[3];

	@Override
	public void onSensorChanged(SensorEvent event) {
		mTmp[0] = event.values[0];
		mTmp[1] = event.values[1];
		mTmp[2] = event.values[2];
		// swap axes to world coordinates
		AxisSwap.canonicalToWorld(mOrientationUtil.getRotation(), mTmp, event.values);

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			mAccels[0] = event.values[0];
			mAccels[1] = event.values[1];
			mAccels[2] = event.values[2];
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			mMags[0] = event.values[0];
			mMags[1] = event.values[1];
			mMags[2] = event.values[2];
			mIsReady = true;
			break;
		}
		// The matrix is rebuilt only on a magnetometer event, using the latest accelerometer
		// values; accelerometer events reuse the last orientation.
		if (mIsReady) {
			mIsReady = false;
			SensorManager.getRotationMatrix(mRotation, mIndication, mAccels,
					mMags);
			SensorManager.remapCoordinateSystem(mRotation,
					SensorManager.AXIS_Y, SensorManager.AXIS_Z,
					mRotationMatrix);
			SensorManager.getOrientation(mRotationMatrix,
					mOrientationValues);

			// Angles come back in radians; only the azimuth, mapped to [0, 360) below, is used.
			mOrientationValues[0] = (float) Math.toDegrees(mOrientationValues[0]);
			mOrientationValues[1] = (float) Math.toDegrees(mOrientationValues[1]);
			mOrientationValues[2] = (float) Math.toDegrees(mOrientationValues[2]);
		}
		float currentAngle = mOrientationValues[0];
		if (currentAngle < 0)
			currentAngle += 360;
		if (currentAngle >= 360)
			currentAngle -= 360;
		mCurrentAngle = currentAngle;
		if (mCurrentAngle >= 0 && mTargetAngle >= 0) {
			mDistanceFromTarget = currentAngle - mTargetAngle;
			// Unwraps across north: with a 60° field maxAngle is 240. Target 350 and heading 5
			// give −345, which becomes 5 + 360 − 350 = 15. Target 10 and heading 355 give 345,
			// which becomes 355 − 370 = −15.
			float maxAngle = 360 - 2 * mPhotoHorizontalFOV;
			if (Math.abs(mDistanceFromTarget) > maxAngle) {
				if (mTargetAngle > maxAngle) {
					mDistanceFromTarget = mCurrentAngle + 360
							- mTargetAngle;
				} else if (mCurrentAngle > maxAngle) {
					mDistanceFromTarget = mCurrentAngle
							- (mTargetAngle + 360);
				}
			}
			// Allowed only while the heading is short of the target by 20 to 40 percent of the
			// field: a last shot at 100° with a 60° field sets the target to 160, and headings
			// from 136 to 148 turn the frame green.
			if (mDistanceFromTarget < 0 && mDistanceFromTarget <= -mPhotoHorizontalFOV * mMinOverlapPercentage && mDistanceFromTarget >= -mPhotoHorizontalFOV * mMaxOverlapPercentage)
				mCanTakePicture = true;
			else
				mCanTakePicture = false;
			// Clamped to between −2 and +1 fields, e.g. −120 to 60 degrees, which bounds how far
			// onDraw shifts the frame.
			if (mDistanceFromTarget > mPhotoHorizontalFOV)
				mDistanceFromTarget = mPhotoHorizontalFOV;
			else if (mDistanceFromTarget < -2 * mPhotoHorizontalFOV)
				mDistanceFromTarget = -2 * mPhotoHorizontalFOV;
			invalidate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
