package com.quarirex.photaf.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoramaCaptureTest extends CaptureTestBase {

	/**
	 * Auto mode: turning right through the targets takes a picture at each, a full turn asks to
	 * stitch, and yes hands the session's end to the service and opens StitchPanoramaActivity.
	 */
	@Test
	public void turningRoundTakesThePanoramaAndStitchesIt() throws Exception {
		start(false);
		click(DialogInterface.BUTTON_POSITIVE); // auto mode: yes

		// 60 degrees per picture, 45 between pictures: the eighth closes the circle
		for (int i = 0; i < 8; i++) {
			if (i > 0)
				turnTo(10 + 45 * i - 25); // on the way: short of the target, nothing taken
			assertEquals(i, imagesSaved());
			holdAt(10 + 45 * i);
		}
		assertEquals(8, imagesSaved());
		for (int i = 0; i < 8; i++)
			assertEquals(640, ImageIO.read(image(i)).getWidth());
		click(DialogInterface.BUTTON_POSITIVE); // "full circle, stitch now?": yes

		List<BackgroundState> expected = new ArrayList<BackgroundState>();
		expected.add(BackgroundState.BG_START);
		for (int i = 0; i < 8; i++)
			expected.add(BackgroundState.BG_ADD);
		expected.add(BackgroundState.BG_FINISH);
		assertEquals(expected, mService.mStates);

		Intent next = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(StitchPanoramaActivity.class.getName(), next.getComponent().getClassName());
		Bundle extras = next.getExtras();
		assertTrue(extras.getBoolean("resume"));
		assertEquals(8, extras.getInt("m_CurrentBitmapIndex"));
		assertEquals(FOLDER, extras.getString("m_FolderName"));
		assertEquals(360f, extras.getFloat("m_PanoramaCoverage"), 0.01f);
		assertEquals(10f, extras.getFloat("m_Angle"), 0.1f);
		assertFalse(extras.containsKey("m_Latitude"));
		assertTrue(mActivity.isFinishing());

		// the service finishes the session into the stitched panorama
		long end = System.currentTimeMillis() + 30000;
		while (!mService.isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		File stitched = new File(PhotoStorage.getStitchedFilePathHd(FOLDER));
		assertTrue(ImageIO.read(stitched).getWidth() > 640);
	}
}
