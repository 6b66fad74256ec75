// Stand-in for the camera device under Robolectric: one back camera whose parameters offer the
// picture sizes, view angles and white balance modes of a phone camera, and whose takePicture hands
// a real JPEG (made with javax.imageio at the picture size set) to the picture callback on the main
// looper, as the device does. Robolectric's own Camera shadow hands empty byte arrays.
package com.quarirex.photaf.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

	@RealObject
	private Camera mRealCamera;

	/** Pictures taken since the JVM started; each picture's scene is shifted by it. */
	private static int sPictureCount = 0;

	@Implementation
	protected static int getNumberOfCameras() {
		return 1;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		cameraInfo.orientation = 0;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("horizontal-view-angle") == null) {
			parameters.set("picture-size-values", "2048x1536,1600x1200,1280x960,1024x768,800x600,640x480,320x240");
			parameters.set("picture-size", "640x480");
			parameters.set("horizontal-view-angle", "60.0");
			parameters.set("vertical-view-angle", "47.0");
			parameters.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
			parameters.set("whitebalance", "auto");
		}
		return parameters;
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		String rotationValue = getParameters().get("rotation");
		int rotation = rotationValue == null ? 0 : Integer.parseInt(rotationValue);
		final byte[] data = (rotation == 90 || rotation == 270) ? makeJpeg(size.height, size.width) : makeJpeg(size.width, size.height);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null)
					shutter.onShutter();
				if (raw != null)
					raw.onPictureTaken(null, mRealCamera);
				if (jpeg != null)
					jpeg.onPictureTaken(data, mRealCamera);
			}
		});
	}

	/** A landscape of sky, ground and posts, moved along with each picture. */
	static byte[] makeJpeg(int width, int height) {
		int shift = sPictureCount++ * width / 2;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(120, 170, 230));
		g.fillRect(0, 0, width, height / 2);
		g.setColor(new Color(90, 140, 60));
		g.fillRect(0, height / 2, width, height - height / 2);
		for (int x = -(shift % 80); x < width; x += 80) {
			g.setColor(new Color((x + shift) * 7 & 0xff, 60, 40));
			g.fillRect(x, height / 3, 20, height / 2);
		}
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
