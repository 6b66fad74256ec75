package com.quarirex.photaf.ui.viewer.rendering;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A panorama renderer: drawn by the GL thread, and fed touch events and gestures by its view.
 * load and loadWeb run on the GL thread.
 */
public interface PhotoRendererInterface extends GLSurfaceView.Renderer, GestureDetector.OnGestureListener {

	/**
	 * Called once on the GL thread when the surface first has its size, so a load may start.
	 */
	public interface PhotoRendereReady {
		public void onReady();
	}

	public void setReadyCallback(PhotoRendereReady photoRendereReady);

	public boolean load(String filepath);

	public boolean loadWeb(String filepath);

	public void setChachingEnabled(boolean enabled);

	public boolean onTouchEvent(MotionEvent event);

	public boolean isCompassMode();

	public void setCompassMode(boolean compassMode);

	public void setDeltaAngle(float deltaAngle);

	public void setPanoramaCoverage(float coverage);

	public void setScale(float scale);

	public void setYaw(float yaw);

	public void setDemo(boolean demo);

	public boolean isHdMode();

	public void toggleHdFlag();

	public void toggleHd();

	public void onPause();

	public void finish();
}
