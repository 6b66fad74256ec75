/*
 * Cross-fades through the user's saved stitched HD photos as a slideshow drawable, starting from a
 * bundled sample image. start loads the list of saved files on a background AsyncTask and keeps
 * only paths whose HD file exists. It then decodes the first readable one into a bitmap cut to the
 * drawable's size. draw blends the old image (mBitmap1) out and the new one (mBitmap2) in over
 * mFadeDuration, calling invalidateSelf each frame. When the fade ends, the new image becomes
 * mBitmap1 and mHandler posts the next image after mNextImageDelay. stop cancels the task and the
 * pending post and drops both images.
 */
package com.quarirex.photaf.ui.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.util.ArrayList;

import obg1.Photaf.R;

public class FadeImageDrawable extends Drawable
{
	int mW = 0;
	int mH = 0;

	Context mContext;
	ArrayList<String> mImageList = new ArrayList<String>();
	int mCurrentImageIndex = 0;
	Handler mHandler = new Handler();
	Drawable mBitmap1 = null;
	Drawable mBitmap2 = null;

	/**
	 * Fade states: STARTING is set when a new image is ready, the next draw records the start time
	 * and moves to RUNNING, and the end of the fade returns to NONE.
	 */
	private static final int TRANSITION_STARTING = 0;
	private static final int TRANSITION_RUNNING = 1;
	private static final int TRANSITION_NONE = 2;
	private int mTransitionState = TRANSITION_NONE;
	
	static final long DURATION = 2000;

	/**
	 * Alpha of the old image; the new one is drawn with 255 minus it, so the two always add to
	 * 255.
	 */
	int mAlpha = 0xFF;

	private int mFadeDuration = 3000;	
	private long mStartTimeMillis;
	private int mFrom = 0xFF;
	private int mTo = 0;

	private int mNextImageDelay = 2000;
	
	public FadeImageDrawable(Context context, int w, int h)
	{
		// Keeps only the application context, so the drawable does not hold the Activity or view
		// context passed in.
		mContext = context.getApplicationContext();

		mW = w;
		mH = h;
	}

	/**
	 * Advances to the next path, wrapping to 0, and tries files from there on until one decodes.
	 * If none of the remaining ones decodes, the index wraps to 0 with no fade started, so no
	 * further image is posted. An empty list does nothing.
	 */
	protected void showNextImage()
	{
		mCurrentImageIndex++;
		if (mCurrentImageIndex >= mImageList.size())
		{
			mCurrentImageIndex = 0;
		}

		if (mCurrentImageIndex < mImageList.size())
		{
			while (true)
			{
				if (replaceAndAnimateImage(mImageList.get(mCurrentImageIndex)))
				{
					break;
				}
				mCurrentImageIndex++;
				if (mCurrentImageIndex >= mImageList.size())
				{
					mCurrentImageIndex = 0;
					break;
				}
			}
		}
	}

	Runnable mNextImageRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			showNextImage();
			
		}
	};

	LoadImageList mLoadImageList;

	public void start()
	{
		// Clears any previous task, pending post and images first, so calling start twice does not
		// leave two slideshows running.
		stop();
		
		mBitmap1 = mContext.getResources().getDrawable(R.drawable.pano_sample);
		mBitmap2 = null;
		
		mLoadImageList = new LoadImageList();
		mLoadImageList.execute();
	}

	public void stop()
	{
		if (mLoadImageList != null)
		{
			mLoadImageList.cancel(true);
			mLoadImageList = null;
		}
		mHandler.removeCallbacks(mNextImageRunnable);
		
		mBitmap1 = null;
		mBitmap2 = null;
	}

	class LoadImageList extends AsyncTask<Object, Integer, String[]>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mCurrentImageIndex = 0;
		}

		@Override
		protected String[] doInBackground(Object... args)
		{
			return PhotoStorage.getSavedFilesList();
		}

		protected void onPostExecute(final String[] images)
		{
			super.onPostExecute(images);

			// The old list is cleared before the cancellation check, so a cancelled load leaves
			// the list empty.
			mImageList.clear();
			mCurrentImageIndex = 0;

			if (!isCancelled())
			{
				for (int i = 0; i < images.length; i++)
				{
					// Only files with an existing HD stitched version take part; others are
					// skipped without trying to decode them.
					String filePathHd = PhotoStorage.getStitchedFilePathHd(images[i]);
					if (new File(filePathHd).exists())
					{
						mImageList.add(filePathHd);
					}
				}
				
				if (mCurrentImageIndex < mImageList.size())
				{
					while (true)
					{
						if (replaceAndAnimateImage(mImageList.get(mCurrentImageIndex)))
						{
							break;
						}
						mCurrentImageIndex++;
						if (mCurrentImageIndex >= mImageList.size())
						{
							mCurrentImageIndex = 0;
							break;
						}
					}
				}
			}
		}
	}

	private boolean replaceAndAnimateImage(String path)
	{
		// The first pass reads only the image size, to pick a sample size before decoding pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 0;
		options.outHeight = 0;
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, options);

		if (options.outWidth > 0 && options.outHeight > 0)
		{
			// Images above 2048x2048 pixels are sampled down by a power of two greater than the
			// rounded pixel ratio. For example, 4096x3072 is 12,582,912 pixels, ratio 3, so the
			// loop goes 2, 4 and decodes at a quarter of each side.
			int maxPixels = 2048*2048;
			float currentPixels = options.outWidth * options.outHeight;
			if (currentPixels > maxPixels)
			{
				int factor = Math.round(currentPixels / maxPixels);
				int newSampleSize = 2;
				while (newSampleSize <= factor)
				{
					newSampleSize *= 2;
				}
				options.inSampleSize = newSampleSize;
			}

			options.inJustDecodeBounds = false;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			int w = mW;
			int h = mH;

			Bitmap sourceBitmap = BitmapFactory.decodeFile(path, options);

			if (sourceBitmap != null)
			{
				// Caps the target to max on each side, keeping aspect: for a 1440x2560 view and
				// max 1024, the width step gives 1024x1820, then the height step gives 576x1024.
				int max = !SplashScreenActivity.sHardwareInfo.isNvidia? 1024 : 2048;
				if (w>max)
				{
					h=h*max/w;
					w=max;
				}
				if (h>max)
				{
					w=w*max/h;
					h=max;
				}
				Bitmap bmTarget = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmTarget);

				int sourceWidth = sourceBitmap.getWidth();
				int sourceHeight = sourceBitmap.getHeight();
				int cropWidth = sourceWidth;
				int cropHeight = sourceHeight;

				float sourceAspect = cropWidth / (float) cropHeight;
				float viewAspect = w / (float) h;

				// crop the source to the target aspect ratio
				if (sourceAspect > viewAspect)
				{
					// A wider source keeps its height and is cut to the view aspect from the left
					// edge, e.g. 2000x1000 into 576x1024 (0.5625) keeps the left 562x1000; a
					// taller source keeps its width and is centred vertically.
					cropWidth = (int) (cropHeight * viewAspect);
				}
				else
				{
					cropHeight = (int) (cropWidth / viewAspect);
				}

				int top = (sourceHeight - cropHeight) / 2;
				int bottom = top + cropHeight;

				int left = 0;
				int right = cropWidth;

				Rect src = new Rect(left, top, right, bottom);
				Rect dst = new Rect(0, 0, w, h);

				canvas.drawBitmap(sourceBitmap, src, dst, null);

				// The decoded source is recycled once drawn into the target; only the scaled copy
				// is kept.
				sourceBitmap.recycle();

				mBitmap2 = new BitmapDrawable(mContext.getResources(), bmTarget);
				// Restarts the blend with the old image fully opaque and the new one transparent.
				mAlpha  = 0xFF;
				if (mBitmap1!=null)
				{
					mBitmap1.setAlpha(0xFF);
				}
				if (mBitmap2!=null)
				{
					mBitmap2.setAlpha(0xFF-mAlpha);
				}
				
				mTransitionState = TRANSITION_STARTING;
				
				invalidateSelf();

				return true;
			}
		}
		return false;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}
	
	/**
	 * Sizes the drawable to cover the canvas clip area while keeping the bitmap's aspect, anchored
	 * at the top left, so the overflow is cut off on the right or bottom. For a 1080x1920 clip and
	 * a square bitmap, 1.0 is above 0.5625, so the bounds become 1920x1920.
	 */
	void updateDrawableBounds(BitmapDrawable drawable, Canvas canvas)
	{
		if (drawable==null || drawable.getBitmap()==null)
		{
			return;
		}
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		Rect r = canvas.getClipBounds();
		if (r != null)
		{
			w = r.right - r.left;
			h = r.bottom - r.top;
		}

		int newWidth = drawable.getBitmap().getWidth();
		int newHeight = drawable.getBitmap().getHeight();
		float targetAspect = newWidth / (float) newHeight;
		float newAspect = w / (float) h;
		if (targetAspect > newAspect)
		{
			w = (int) (h * targetAspect);
		}
		else
		{
			h = (int) (w / targetAspect);
		}
		drawable.setBounds(0, 0, w, h);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		boolean done = true;
		if (mBitmap1 != null)
		{
			if (mTransitionState == TRANSITION_STARTING)
			{
				// The first draw after a new image only records the start time, leaving mAlpha at
				// 255, so the fade timing starts from the first frame actually drawn.
				mStartTimeMillis = SystemClock.uptimeMillis();
				mTransitionState = TRANSITION_RUNNING;
				done = false;
			}
			else if (mTransitionState == TRANSITION_RUNNING)
			{
				if (mStartTimeMillis >= 0)
				{
					// Linear fade from mFrom to mTo: 1500 ms into the 3000 ms fade gives 255 + (0
					// - 255) * 0.5, truncated to 127, and the new image gets 128.
					float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mFadeDuration;
					done = normalized >= 1.0f;
					float alpha = Math.min(normalized, 1.0f);

					mAlpha = (int) (mFrom + (mTo - mFrom)
							* alpha);
				}
			}
			
			if (mBitmap2!=null)
			{
				// The new image is drawn first and the old one on top of it with its fading alpha.
				mBitmap2.setAlpha(255-mAlpha);
				updateDrawableBounds((BitmapDrawable)(mBitmap2), canvas);
				mBitmap2.draw(canvas);
			}
			mBitmap1.setAlpha(mAlpha);
			updateDrawableBounds((BitmapDrawable)(mBitmap1), canvas);
			mBitmap1.draw(canvas);
		}

		// Keeps redrawing while fading. When done, the new image becomes current at full alpha and
		// the next one is scheduled.
		if (!done)
		{
			invalidateSelf();
		}
		else
		{
			// Only a finished fade with a new image waiting swaps the images and posts the next
			// one; a steady image in state NONE draws once and does nothing more.
			if (mBitmap2!=null)
			{
				mBitmap1 = mBitmap2;
				mBitmap2.setAlpha(0xFF);
				mBitmap2 = null;
				mAlpha = 0xFF;
				mTransitionState = TRANSITION_NONE;
				mHandler.postDelayed(mNextImageRunnable, mNextImageDelay);
			}
		}
	}
}
