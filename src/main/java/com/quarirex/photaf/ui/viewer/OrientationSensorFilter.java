package com.quarirex.photaf.ui.viewer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device orientation from the accelerometer and the magnetic field sensor. Both readings are
 * low-pass filtered before the orientation is worked out, so GetOrientation returns a smoothed
 * azimuth, pitch and roll in degrees.
 */
public class OrientationSensorFilter implements SensorEventListener {

	/**
	 * Weight of a new reading against the filtered value.
	 */
	private static final float FILTER_FACTOR = 0.15f;

	private SensorManager mSensorManager;

	private final float[] mGravity = new float[3];
	private final float[] mGeomagnetic = new float[3];
	private boolean mHasGravity = false;
	private boolean mHasGeomagnetic = false;

	private final float[] mRotation = new float[9];
	private final float[] mRadians = new float[3];
	private final float[] mOrientation = new float[3];

	public OrientationSensorFilter(Context context) {
		mSensorManager = new OrientationUtil(context).getSensorManager();
	}

	public void start() {
		register(Sensor.TYPE_ACCELEROMETER);
		register(Sensor.TYPE_MAGNETIC_FIELD);
	}

	private void register(int type) {
		Sensor sensor = mSensorManager.getDefaultSensor(type);
		// A device without the sensor leaves the orientation at 0.
		if (sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Azimuth, pitch and roll in degrees.
	 */
	public synchronized float[] GetOrientation() {
		return mOrientation.clone();
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			filter(mGravity, event.values, mHasGravity);
			mHasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			filter(mGeomagnetic, event.values, mHasGeomagnetic);
			mHasGeomagnetic = true;
		}
		if (mHasGravity && mHasGeomagnetic && SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)) {
			SensorManager.getOrientation(mRotation, mRadians);
			for (int i = 0; i < 3; i++) {
				mOrientation[i] = (float) Math.toDegrees(mRadians[i]);
			}
		}
	}

	private static void filter(float[] filtered, float[] values, boolean hasPrevious) {
		// The first reading is taken as it is.
		for (int i = 0; i < 3; i++) {
			filtered[i] = hasPrevious ? filtered[i] + FILTER_FACTOR * (values[i] - filtered[i]) : values[i];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
