/*
 * Runs a live wallpaper that draws a saved photo with a GL photo renderer and turns it as the home
 * screen pages. The engine reads the chosen file name from shared preferences, which the settings
 * screen writes. It loads the photo only when the surface exists (mIsReady) and the wallpaper is
 * shown (mIsVisible); the surface and visibility callbacks set both flags. Rendering is on demand,
 * so each state change queues mRenderRunnable or mLoadRunnable to get a frame drawn. Hiding,
 * surface loss and preference changes pause the renderer.
 */
package com.quarirex.photaf.ui.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.quarirex.photaf.ui.viewer.IPhotoView;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;
import com.quarirex.photaf.utils.Debug;

public class PhotoWallpaper extends GLWallpaperService
{
	public static final String SHARED_PREFS_NAME = "PhotoWallpaperSettings";

	@Override
	public WallpaperService.Engine onCreateEngine()
	{
		return new WallpaperEngine();
	}

	class WallpaperEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener,
			PhotoRendererInterface.PhotoRendereReady, IPhotoView
	{
		private PhotoRendererInterface mPhotoRenderer;
		private boolean mIsReady = false;
		private boolean mIsVisible = false;
		private String mFileName = "";
		private SharedPreferences mPrefs;

		/**
		 * Asks for one frame; since the render mode is when-dirty, nothing is drawn again until
		 * this or mLoadRunnable runs.
		 */
		Runnable mRenderRunnable = new Runnable()
		{
			public void run()
			{
				PhotoWallpaper.WallpaperEngine.this.requestRender();
			}
		};
		
		/**
		 * Loads the photo named by mFileName into the renderer and asks for a frame; it is skipped
		 * once onDestroy has cleared the renderer.
		 */
		Runnable mLoadRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (mPhotoRenderer != null)
				{
					mPhotoRenderer.load(mFileName);
					requestRender();
				}
			}
			
		};

		public WallpaperEngine()
		{
			super();
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);

			// The renderer gets the service as its context and this engine as its IPhotoView for
			// load progress and messages.
			mPhotoRenderer = new PhotoRenderer(PhotoWallpaper.this, WallpaperEngine.this, true);
			mPhotoRenderer.setChachingEnabled(true);
			mPhotoRenderer.setScale(0.6f);
			mPhotoRenderer.setCompassMode(false);
			setRenderer(mPhotoRenderer);
			
			// render only when requested
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			mPhotoRenderer.setReadyCallback(this);

			// Only reads the file name now; the load itself waits until the surface is ready and
			// the wallpaper visible.
			loadFromPreference(mPrefs);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();

			// Pauses and finishes the renderer, then drops it so the preference callback, which
			// checks for null, stops using it.
			mPhotoRenderer.onPause();
			mPhotoRenderer.finish();
			mPhotoRenderer = null;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			loadFromPreference(sharedPreferences);
			
			Debug.d("onSharedPreferenceChanged");
			if (mPhotoRenderer != null)
			{
				// Pauses the current picture and asks for a frame, and only when visible queues
				// the new load after it; a hidden wallpaper picks up the new file in
				// onVisibilityChanged.
				mPhotoRenderer.onPause();
				queueEvent(mRenderRunnable);
				
				if (mIsVisible)
				{
					queueEvent(mLoadRunnable);
				}
			}
		}

		private void loadFromPreference(SharedPreferences sharedPreferences)
		{
			// The key is shared with PhotoWallpaperSettings, which commits the picked file name
			// under it; a missing key gives an empty name.
			mFileName = sharedPreferences.getString("wallpaperFileName", "");
		}

		int m_Width = 1;

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			m_Width = width;
			Debug.d("onSurfaceChanged");
			// mIsReady is set just below, so the check after it only depends on mIsVisible.
			mIsReady = true;
			
			if (mIsReady && mIsVisible)
			{
				queueEvent(mLoadRunnable);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Clears readiness so offset changes and onReady no longer act until onSurfaceChanged
			// runs again.
			mIsReady = false;
			
			mPhotoRenderer.onPause();
			queueEvent(mRenderRunnable);
			
			Debug.d("onSurfaceDestroyed");
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);

			Debug.d("onVisibilityChanged " + visible);

			mIsVisible = visible;

			// Pauses when hidden; on showing, it reloads the file only if a surface already
			// exists, otherwise onSurfaceChanged does it.
			if (!visible)
			{
				mPhotoRenderer.onPause();
				queueEvent(mRenderRunnable);
			}
			else if (mIsReady && mIsVisible)
			{
				queueEvent(mLoadRunnable);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset)
		{
			if (mIsReady && mIsVisible)
			{
				// Maps the horizontal page offset, 0 to 1, to a yaw of 0 to 360 degrees, e.g. the
				// middle page at 0.5 gives 180.
				mPhotoRenderer.setYaw(xOffset * 360f);

				queueEvent(mRenderRunnable);
				
			}
		}

		// IPhotoView

		@Override
		public void setGL2()
		{
		}

		/**
		 * The wallpaper has no UI for progress or messages, so these callbacks do nothing and only
		 * load errors are logged.
		 */
		@Override
		public void showProgressBar(String string)
		{
		}

		@Override
		public void hideProgressBar()
		{
		}

		@Override
		public void afterLoadMessage(String message)
		{
		}

		@Override
		public void afterErrorLoadMessage(String errorMessage)
		{
			Debug.d("afterErrorLoadMessage: " + errorMessage);
		}

		// PhotoRendereReady

		@Override
		public void onReady()
		{
			Debug.d("onReady");

			if (mIsReady && mIsVisible)
			{
				// Loads directly on the calling thread rather than through queueEvent, and only
				// when the surface is ready and the wallpaper visible.
				mLoadRunnable.run();
			}
		}
	}
}
