/*
 * Image view that hosts a FadeImageDrawable slideshow sized to the view. It draws in a software
 * layer on Honeycomb and later, and builds and starts the drawable on the first size change, when
 * the old size is 0x0. start and stop then resume or halt it, and do nothing before that first
 * layout.
 */
package com.quarirex.photaf.ui.menu;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FadeImageView extends ImageView
{
	FadeImageDrawable mFadeImageDrawable;

	public FadeImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) 
		{
			try
			{
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (oldw == 0 && oldh == 0)
		{
			try
			{
				mFadeImageDrawable = new FadeImageDrawable(getContext(), w, h);
				setImageDrawable(mFadeImageDrawable);
				mFadeImageDrawable.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void start()
	{
		if (mFadeImageDrawable != null)
		{
			setImageDrawable(mFadeImageDrawable);
			mFadeImageDrawable.start();
		}
	}

	public void stop()
	{
		if (mFadeImageDrawable != null)
		{
			mFadeImageDrawable.stop();
		}
	}
}
