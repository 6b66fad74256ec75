package com.quarirex.photaf.ui.viewer;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.WindowManager;

/**
 * The sensor service and the display rotation (Surface.ROTATION_0 to ROTATION_270) of a context.
 */
public class OrientationUtil {

	private Context mContext;

	public OrientationUtil(Context context) {
		mContext = context;
	}

	public SensorManager getSensorManager() {
		return (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	}

	public int getRotation() {
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getRotation();
	}
}
