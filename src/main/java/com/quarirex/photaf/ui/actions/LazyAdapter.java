package com.quarirex.photaf.ui.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import obg1.Photaf.R;

/**
 * List adapter over panorama folder names: each row shows the name and a thumbnail of the stitched
 * panorama, which m_ImageLoader decodes on its own thread.
 */
public class LazyAdapter extends BaseAdapter
{
	private String[] mNames;
	private LayoutInflater mInflater;
	public ImageLoader m_ImageLoader;

	/** The names array is kept, not copied: updateText renames the caller's entry too. */
	public LazyAdapter(Context context, String[] names)
	{
		mNames = names;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row's thumbnail is 64dp high.
		m_ImageLoader = new ImageLoader((int)(64 * context.getResources().getDisplayMetrics().density));
	}

	public int getCount()
	{
		return mNames.length;
	}

	public Object getItem(int position)
	{
		return mNames[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	/** A renamed folder: the row shows the new name and its thumbnail is read again. */
	public void updateText(int position, String name)
	{
		if (position >= 0 && position < mNames.length)
		{
			mNames[position] = name;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = (convertView != null) ? convertView : mInflater.inflate(R.layout.item, parent, false);
		TextView text = (TextView)row.findViewById(R.id.text);
		ImageView image = (ImageView)row.findViewById(R.id.image);
		text.setText(mNames[position]);
		m_ImageLoader.displayImage(mNames[position], image);
		return row;
	}

	/**
	 * Decodes thumbnails one after another on a background thread and hands them to their rows on
	 * the main thread; a row reused for another name in the meantime is left alone. stopThread
	 * drops the waiting rows and ends the thread; a later row starts a new one.
	 */
	public static class ImageLoader
	{
		private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
		private final LinkedList<Object[]> mQueue = new LinkedList<Object[]>();
		private final Handler mMainHandler = new Handler(Looper.getMainLooper());
		private final int mHeight;
		private Thread mThread;

		ImageLoader(int height)
		{
			mHeight = height;
		}

		public synchronized void displayImage(String name, ImageView image)
		{
			image.setTag(name);
			image.setImageBitmap(mCache.get(name));
			if (mCache.containsKey(name))
				return;
			mQueue.add(new Object[] { name, image });
			if (mThread == null)
			{
				mThread = new Thread(new Runnable() {
					public void run() {
						loadQueued();
					}
				}, "ThumbnailLoader");
				mThread.setPriority(Thread.NORM_PRIORITY - 1);
				mThread.setDaemon(true);
				mThread.start();
			}
			notifyAll();
		}

		public synchronized void stopThread()
		{
			mQueue.clear();
			if (mThread != null)
			{
				mThread.interrupt();
				mThread = null;
			}
		}

		private void loadQueued()
		{
			while (true)
			{
				final Object[] job;
				synchronized (this)
				{
					while (mQueue.isEmpty() && mThread == Thread.currentThread())
					{
						try {
							wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (mThread != Thread.currentThread())
						return;
					job = mQueue.removeFirst();
				}
				final String name = (String)job[0];
				final Bitmap bitmap = decodeThumbnail(name);
				synchronized (this)
				{
					if (mThread != Thread.currentThread())
						return;
					mCache.put(name, bitmap);
				}
				mMainHandler.post(new Runnable() {
					public void run() {
						ImageView image = (ImageView)job[1];
						if (name.equals(image.getTag()))
							image.setImageBitmap(bitmap);
					}
				});
			}
		}

		/** The stitched image, else the HD one, else the first picture taken; null when none. */
		private Bitmap decodeThumbnail(String name)
		{
			String[] paths = { PhotoStorage.getStitchedFilePath(name), PhotoStorage.getStitchedFilePathHd(name), PhotoStorage.getFilePathByIndex(name, 0) };
			for (String path : paths)
			{
				if (!new File(path).exists())
					continue;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
				while (options.outHeight / (options.inSampleSize * 2) >= mHeight)
					options.inSampleSize *= 2;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap != null)
					return bitmap;
			}
			return null;
		}
	}
}
