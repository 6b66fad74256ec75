package com.quarirex.photaf.ui.viewer;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer2;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;
import com.quarirex.photaf.utils.Debug;

import obg1.Photaf.R;

/**
 * The GL view of the panorama viewer. It draws with PhotoRenderer2 where the device offers
 * OpenGL ES 2, else with PhotoRenderer, hands touches and gestures to the renderer, runs loads on
 * the GL thread and shows their progress through the activity's ILoadDialog.
 */
public class PhotoView extends GLSurfaceView implements IPhotoView {

	private PhotoRendererInterface mPhotoRenderer = null;
	private GestureDetector mGestureDetector = null;
	private ILoadDialog mLoadDialog = null;
	private Handler mHandler = new Handler();

	/**
	 * The context is the activity, which implements ILoadDialog.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLoadDialog = (ILoadDialog) context;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// PhotoRenderer2's constructor calls setGL2, which must come before setRenderer.
		if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) {
			mPhotoRenderer = new PhotoRenderer2(context, this, false);
		} else {
			mPhotoRenderer = new PhotoRenderer(context, this, false);
		}
		setRenderer(mPhotoRenderer);
		mGestureDetector = new GestureDetector(context, mPhotoRenderer);
	}

	public PhotoRendererInterface getPhotoRenderer() {
		return mPhotoRenderer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The renderer takes a pinch itself; everything else goes through the detector to its
		// scroll and fling callbacks.
		if (!mPhotoRenderer.onTouchEvent(event)) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	public void setDeltaAngle(float deltaAngle) {
		mPhotoRenderer.setDeltaAngle(deltaAngle);
	}

	public void setPanoramaCoverage(float coverage) {
		mPhotoRenderer.setPanoramaCoverage(coverage);
	}

	public void loadFromFile(final String folderName) {
		queueEvent(new Runnable() {
			public void run() {
				mPhotoRenderer.load(folderName);
			}
		});
	}

	public void loadFromWeb(final String galleryId) {
		queueEvent(new Runnable() {
			public void run() {
				mPhotoRenderer.loadWeb(galleryId);
			}
		});
	}

	/**
	 * A nonzero stitching time (just stitched) turns on the renderer's demo spin.
	 */
	public void setDemo(long elapsedTime) {
		if (elapsedTime != 0) {
			mPhotoRenderer.setDemo(true);
		}
	}

	@Override
	public void onPause() {
		mPhotoRenderer.onPause();
		super.onPause();
	}

	public void finish() {
		mPhotoRenderer.finish();
	}

	public boolean isCompassMode() {
		return mPhotoRenderer.isCompassMode();
	}

	public void setCompassMode(boolean compassMode) {
		mPhotoRenderer.setCompassMode(compassMode);
	}

	public boolean isHdMode() {
		return mPhotoRenderer.isHdMode();
	}

	/**
	 * Flips the quality now; the renderer rebuilds its textures on the GL thread, before any load
	 * queued after this.
	 */
	public void toggleHd() {
		mPhotoRenderer.toggleHdFlag();
		queueEvent(new Runnable() {
			public void run() {
				mPhotoRenderer.toggleHd();
			}
		});
	}

	// IPhotoView, called by the renderer on the GL thread

	@Override
	public void setGL2() {
		setEGLContextClientVersion(2);
	}

	@Override
	public void showProgressBar(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				mLoadDialog.createLoadDialog(message);
			}
		});
	}

	@Override
	public void hideProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				mLoadDialog.hideLoadDialog();
			}
		});
	}

	@Override
	public void afterLoadMessage(String fileName) {
		Debug.d("Panorama loaded:" + fileName);
	}

	@Override
	public void afterErrorLoadMessage(final String fileName) {
		Debug.e("Panorama not loaded:" + fileName);
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getContext(), R.string.photaf_viewer_load_error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
