/*
 * Chooses a picture size from a camera's supported sizes, sorted by area with the largest first,
 * in a single scan. It accepts widths 640 to 1024, or 1024 to 1600 in modes 1 and 2, and in mode 2
 * also near-4:3 widths 1600 to 2048. Preference goes to that mode-2 size, then a 4:3 in-range
 * size, then any in-range size, then the narrowest size over 400 wide, and finally 640x480.
 */
package com.quarirex.photaf.utils;

import android.hardware.Camera.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraResolution {
	
	public static PictureSize findBestSize(List<Size> list, final int resolutionMode) {
		
   		// sort by resolution size, largest first
		Collections.sort(list, new Comparator<Size>() {
			@Override	public int compare(Size lhs, Size rhs) { int left = lhs.width*lhs.height, right = rhs.width*rhs.height; return right-left; }});
   		boolean largeMode	= resolutionMode==1;
   		boolean superMode	= resolutionMode==2;
   		
		PictureSize ret = new PictureSize(640, 480);

		if( list != null ) {

			Size sz4to3		= null;
			Size szWide		= null;
			Size szSmall	= null;
			boolean found = false;

			for (Size size : list) {
				int widthMin	= largeMode||superMode ? 1024 : 640;
				int widthMax	= largeMode||superMode ? 1600 : 1024;

				if( size.width >= widthMin && size.width <= widthMax ) {
					// Later entries are smaller and overwrite this one. With 1280x960, 1024x768,
					// 800x600 and 720x480 in normal mode, ret ends at 720x480 and sz4to3 at
					// 800x600, which wins below.
					ret.width   = size.width;
					ret.height  = size.height;
					// Integer 4:3 test, e.g. 1600*3 == 1200*4
					if( size.width*3 == size.height*4 )
						sz4to3      = size;
					found = true;
				}
				if( superMode ){
					// Accepts width/height ratios between about 1.033 and 1.633. For example,
					// 2048x1536 (1.333) qualifies.
					if( size.width >= 1600 && size.width <= 2048 && ((float)size.width)/((float)size.height) < 1.6333334f && ((float)size.width)/((float)size.height) > 1.0333333f ) {
						szWide		= size;
						found = true;
					}
				}
				// && binds tighter than ||, so the first (largest) size is taken, then replaced by
				// any narrower one above 400 wide.
				if(szSmall == null || size.width < szSmall.width && size.width > 400 )
					szSmall = size;

			}

			if( found && sz4to3 != null ) {
				ret.width   = sz4to3.width;
				ret.height  = sz4to3.height;
			}

			if( found && szWide  != null ) {
				ret.width   = szWide.width;
				ret.height  = szWide.height;
			}

			if( !found && szSmall != null ) {
				ret.width   = szSmall.width;
				ret.height  = szSmall.height;
			}
		}
		return ret;
	}
	
	public static class PictureSize {
		public int width, height;
		public PictureSize(int width, int height) { this.width = width; this.height = height; }
	}
}
