package com.quarirex.photaf.ui.stitching;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The tip line of the stitch screen: a TextView that two of them fade in and out by turns.
 * The activity sets its alpha directly and runs AlphaAnimations on it, both of which the
 * platform view does itself; layout stitch names this class for both tip lines.
 */
public class AlphaTextView extends TextView {

	public AlphaTextView(Context context) {
		super(context);
	}

	public AlphaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
