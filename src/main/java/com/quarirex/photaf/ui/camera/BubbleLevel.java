/*
 * Draws a spirit level in which the bubble's offset from the centre follows an accelerometer
 * reading. onSensorChanged maps the reading to world axes by the display rotation, stores it in
 * mValue as a percentage of gravity, and invalidates. onDraw turns mValue into a pixel offset and
 * switches to the warning frame beyond ±15. The vertical attribute rotates every bitmap by 90
 * degrees and reads the z axis instead of x. onDraw depends on the scaled bitmaps that
 * onSizeChanged creates.
 */
package com.quarirex.photaf.ui.camera;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.utils.AxisSwap;

import obg1.Photaf.R;

public class BubbleLevel extends View implements SensorEventListener {

	private Bitmap mBubble = null;
	private Bitmap mBubbleLevelBad = null;
	private Bitmap mBubbleLevel = null;
	private Bitmap mBubbleResized = null;
	private Bitmap mBubbleLevelBadResized = null;
	private Bitmap mBubbleLevelResized = null;
	private boolean mIsBad = false;
	/**
	 * Read from the first attribute of the view's styleable; false when the view is built without
	 * attributes.
	 */
	private boolean mIsVertical = false;
	private SensorManager mSensorManager = null;
	/**
	 * Tilt as a signed percentage of gravity.
	 */
	private float mValue = 0;
    private OrientationUtil mOrientationUtil;

	public BubbleLevel(Context context) {
		super(context);
		init(null, context);
	}

	public BubbleLevel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public BubbleLevel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	private void init(AttributeSet attrs, Context context) {
        mOrientationUtil = new OrientationUtil( context );
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.com_quarirex_photaf_ui_camera_BubbleLevel);
			mIsVertical = a.getBoolean(0, false);
			a.recycle();
		}
		Resources res = getContext().getApplicationContext().getResources();
		mBubble = BitmapFactory.decodeResource(res, R.drawable.bubble);
		mBubbleLevelBad = BitmapFactory.decodeResource(res,
				R.drawable.bubble_level_bad);
		mBubbleLevel = BitmapFactory
				.decodeResource(res, R.drawable.bubble_level);
		if (mIsVertical) {
			mBubble = ImageStitcher.rotateBitmap(mBubble, 90);
			mBubbleLevelBad = ImageStitcher.rotateBitmap(mBubbleLevelBad, 90);
			mBubbleLevel = ImageStitcher.rotateBitmap(mBubbleLevel, 90);
		}

        mSensorManager = mOrientationUtil.getSensorManager();
		// Registered at UI rate; onAttachedToWindow registers again and onDetachedFromWindow
		// removes the listener.
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}
	
	public void unregisterSensorEvents() {
		if (mSensorManager == null) return;
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bubble keeps its size relative to the level image: a 40 px bubble on a 400 px level
		// gives a ratio of 0.1, so a 300 px wide view gets a 30 px bubble.
		float ratioHeight = (float) mBubble.getHeight() / mBubbleLevel.getHeight();
		float ratioWidth = (float) mBubble.getWidth() / mBubbleLevel.getWidth();
		int bubbleWidth = (int) (ratioWidth * w);
		int bubbleHeight = (int) (ratioHeight * h);
		// Sizes are raised to at least 1 because Bitmap.createScaledBitmap rejects zero or
		// negative dimensions.
		if (bubbleWidth <= 0) bubbleWidth = 1;
		if (bubbleHeight <= 0) bubbleHeight = 1;
		mBubbleResized = Bitmap.createScaledBitmap(mBubble, bubbleWidth, bubbleHeight, true);
		if (w <= 0) w = 1;
		if (h <= 0) h = 1;
		mBubbleLevelResized = Bitmap.createScaledBitmap(mBubbleLevel, w, h, true);
		mBubbleLevelBadResized = Bitmap.createScaledBitmap(mBubbleLevelBad, w, h, true);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mSensorManager.unregisterListener(this);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Unregisters first so the listener already registered in init is not added a second time.
		mSensorManager.unregisterListener(this);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsBad) canvas.drawBitmap(mBubbleLevelBadResized, 0, 0, null);
		else canvas.drawBitmap(mBubbleLevelResized, 0, 0, null);
		
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();
		// The bubble starts centred and moves by half the view size times mValue/100: a 300 px
		// width with mValue 10 moves it 15 px right. The result is clamped so the bubble stays
		// inside the view.
		int left = (canvasWidth - mBubbleResized.getWidth()) / 2;
		int top = (canvasHeight - mBubbleResized.getHeight()) / 2;
		if (mIsVertical) {
			top += (canvasHeight * mValue / 100.0) / 2.0;
			if (top < 0) top = 0;
			else if (top > canvasHeight - mBubbleResized.getHeight()) top = canvasHeight - mBubbleResized.getHeight();
		}
		else {
			left += (canvasWidth * mValue / 100.0) / 2.0;
			if (left < 0) left = 0;
			else if (left > canvasWidth - mBubbleResized.getWidth()) left = canvasWidth - mBubbleResized.getWidth();
		}
		canvas.drawBitmap(mBubbleResized, left, top, null);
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
		// Uses the offered size for AT_MOST or EXACTLY and falls back to 300 px only when the
		// parent leaves the size UNSPECIFIED.
		if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
			return size;
		} else {
			return getPreferredSize();
		}
	}
	private int getPreferredSize() {
		return 300;
	}
	float[] mTmp = new float[3];

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Copies the raw reading so AxisSwap receives it as a separate input while writing the
		// world-axis result back into event.values.
		mTmp[0] = event.values[0];
		mTmp[1] = event.values[1];
		mTmp[2] = event.values[2];

		// swap axes to world coordinates
		AxisSwap.canonicalToWorld(mOrientationUtil.getRotation(), mTmp, event.values);

		// Dividing by standard gravity gives a percentage, so 1.47 m/s² on the axis is about 15,
		// the edge of the good range. The vertical level uses negated z and the horizontal level
		// uses x.
		if (mIsVertical) mValue = (-100.0f * event.values[2]) / SensorManager.GRAVITY_EARTH;
		else mValue = (100.0f * event.values[0]) / SensorManager.GRAVITY_EARTH;
		mIsBad = mValue < -15 || mValue > 15;
		invalidate();
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

}
