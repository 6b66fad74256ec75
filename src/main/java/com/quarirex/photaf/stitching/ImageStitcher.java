/*
 * Java entry point to the native stitching library, which is loaded once when the class is first
 * used. Stitching runs in one of two ways. Either a single stitchImagesPath call handles a whole
 * list of files, or a session does the work: stitchImagesStart, then one stitchImagesAddImage per
 * file, then stitchImagesEnd to write the result or cancel it. Progress comes back through
 * ProgressUpdate.
 */
package com.quarirex.photaf.stitching;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageStitcher { 
	
	public interface ProgressUpdate {
		void progressCallback(int current, int next);
	}
	
	static{
	      try{
	    	  System.loadLibrary("fastPhotaf");
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }
	}
	public static class HardwareInfo {
		public int numberOfCores = 1;
		public int totalMemory = 256;
		public boolean isNvidia = false;
	}
	
	public static native void readHardwareInfo(HardwareInfo hw);
	
	public static native void stitchImagesPath(String[] paths, String outImage, int numberOfImages, float angle, boolean lockFirstCol, float maxBlendAngle, int numberOfThrads, boolean calculateGlobalBrightness, boolean deVignetting, boolean limitResoluton, ProgressUpdate progress);
	public static native void stitchImagesStart(boolean lockFirstCol, float maxBlendAngle, int numberOfThrads, boolean calculateGlobalBrightness, boolean deVignetting, boolean limitResoluton, ProgressUpdate progress);
	public static native void stitchImagesAddImage(String path);
	public static native void stitchImagesEnd(float angle, String outImage, boolean cancel);

	public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postScale(1, 1);
        // The rotation turns about the origin, and createBitmap moves the rotated result back into
        // view. The final true enables filtering, which smooths the resampled pixels.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
