/*
 * Tests of StitchPanoramaActivity that use a real StitchingService, created through a
 * ServiceController and handed to Robolectric for bindService. writeImages leaves plain JPEGs
 * where the capture screen would, and open starts the activity with capture extras. idleUntil
 * pumps the main looper while the service's worker thread stitches, and confirmCompletion waits
 * for the completion dialog. The tests then check the rename, the viewer intent, the stitched
 * image and its JSON config.
 */
package com.quarirex.photaf.stitching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import obg1.Photaf.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StitchPanoramaActivityTest {

	/**
	 * Images take these colours in turn by index modulo 3, so neighbouring images differ; image 3
	 * repeats image 0's colour.
	 */
	static final int[] COLORS = { 0xd02020, 0x20d020, 0x2020d0 };
	/**
	 * A stitched result of these frames must stay 48 pixels high and come out wider than 64.
	 */
	static final int WIDTH = 64, HEIGHT = 48;

	Application mApp;
	/**
	 * Created in setUp before any test binds to it, and destroyed in tearDown.
	 */
	ServiceController<StitchingService> mServiceController;

	/** Captured images 0..count-1 of one colour each, as the capture screen leaves them. */
	static void writeImages(String folder, int count) throws IOException {
		new File(PhotoStorage.getFolderPath(folder)).mkdirs();
		for (int i = 0; i < count; i++) {
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < WIDTH; x++)
				for (int y = 0; y < HEIGHT; y++)
					image.setRGB(x, y, COLORS[i % COLORS.length]);
			ImageIO.write(image, "jpg", new File(PhotoStorage.getFilePathByIndex(folder, i)));
		}
	}

	/** Idles the main looper while the service's worker runs, until done says so. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// This loop allows 30 seconds. Unlike waitFor it idles without moving the clock, and it
		// sleeps 20 ms each round to let the worker thread run.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the loop runs anything posted while the condition became true. The
		// assertion fails if time ran out first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mServiceController = Robolectric.buildService(StitchingService.class).create();
		// Robolectric starts no service of its own for bindService: it hands over this one.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, StitchingService.class),
				mServiceController.get().onBind(null));
	}

	@After
	public void tearDown() {
		mServiceController.destroy();
	}

	/** One step of the background session the capture screen runs while it takes pictures. */
	static StitchConfiguration step(BackgroundState state, String folder, int image) {
		StitchConfiguration step = new StitchConfiguration();
		step.m_BackgroundJob = true;
		step.mState = state;
		step.m_FolderName = folder;
		// The index counts the images taken so far, so step(..., 2) records 3.
		step.m_CurrentBitmapIndex = image + 1;
		// Coverage 150 matches what captured() passes, so the session and the screen agree.
		step.m_PanoramaCoverage = 150;
		step.mFileName = PhotoStorage.getFilePathByIndex(folder, image);
		return step;
	}

	private StitchPanoramaActivity open(Intent extras) {
		// The given extras are copied onto an intent aimed at the activity.
		Intent intent = new Intent(mApp, StitchPanoramaActivity.class).putExtras(extras);
		return Robolectric.buildActivity(StitchPanoramaActivity.class, intent).setup().get();
	}

	/** Waits for the end of the stitch and confirms its completion dialog. */
	private static void confirmCompletion(StitchPanoramaActivity activity) throws InterruptedException {
		// This waits for any dialog to appear, then asserts that it is the completion dialog, so
		// an earlier dialog would fail the test.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.photaf_stitch_complete_title), shadowOf(done).getTitle());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent captured(String folder, int count) {
		// Coverage and angle are passed as floats: 150 and 42.
		return new Intent().putExtra("m_CurrentBitmapIndex", count).putExtra("m_FolderName", folder)
				.putExtra("m_PanoramaCoverage", 150f).putExtra("m_Angle", 42f);
	}

	private static void renameTo(String name) {
		// Assumes the rename dialog is the latest one, which is true right after
		// confirmCompletion.
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.EditTextFileName)).setText(name);
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void followsCaptureSessionThenRenamesAndOpensViewer() throws Exception {
		writeImages("Pano 1", 3);
		StitchingService service = mServiceController.get();
		StitchPanoramaActivity activity;
		// Held so that the worker starts only once the screen follows the session, as it does
		// when the capture screen ends a session with real pictures.
		synchronized (service) {
			// The queue holds one START, one ADD for each of the 3 images, and then FINISH.
			service.addToQueue(step(BackgroundState.BG_START, "Pano 1", 0), null);
			for (int image = 0; image < 3; image++)
				service.addToQueue(step(BackgroundState.BG_ADD, "Pano 1", image), null);
			StitchConfiguration finish = step(BackgroundState.BG_FINISH, "Pano 1", 2);
			finish.m_Angle = 42;
			finish.m_HasGps = true;
			finish.m_Latitude = 48.85;
			finish.m_Longitude = 2.35;
			service.addToQueue(finish, null);
			// The screen is opened with resume set and the same coordinates the session carries,
			// so it follows the running job.
			activity = open(captured("Pano 1", 3).putExtra("resume", true).putExtra("m_Latitude", 48.85).putExtra("m_Longitude", 2.35));
		}
		confirmCompletion(activity);
		// The progress text reads "100%" once the stitch is complete.
		assertEquals("100%", ((TextView) activity.findViewById(R.id.TextViewProgress)).getText().toString());

		renameTo("Harbour");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPanoramaActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(2, viewer.getIntExtra("Action", 0));
		assertEquals("Harbour", viewer.getStringExtra("FileName"));
		assertTrue(activity.isFinishing());

		BufferedImage panorama = ImageIO.read(new File(PhotoStorage.getStitchedFilePathHd("Harbour")));
		// The panorama must be wider than a single frame but keep the frames' height.
		assertTrue(panorama.getWidth() > WIDTH);
		assertEquals(HEIGHT, panorama.getHeight());
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("Harbour")).toPath())));
		// The config saved under the new name keeps the angle, coverage and latitude of the
		// session, and marks the panorama as stitched.
		assertEquals(42, config.getDouble("m_Angle"), 0.001);
		assertEquals(150, config.getDouble("m_PanoramaCoverage"), 0.001);
		assertEquals(48.85, config.getDouble("m_Latitude"), 0.0001);
		assertTrue(config.getBoolean("m_IsStitched"));
	}

	@Test
	public void renameToTakenNameIsRefused() throws Exception {
		writeImages("Pano 2", 2);
		// A folder named "Taken" exists, which makes that name unavailable for the rename.
		new File(PhotoStorage.getFolderPath("Taken")).mkdirs();
		StitchPanoramaActivity activity = open(captured("Pano 2", 2));
		confirmCompletion(activity);

		renameTo("Taken");
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.photaf_rename_error_dialog_title), shadowOf(error).getTitle());
		// Even after the refusal the viewer opens, on the original name, and the stitched file
		// stays where it was.
		assertEquals("Pano 2", shadowOf(activity).getNextStartedActivity().getStringExtra("FileName"));
		assertTrue(new File(PhotoStorage.getStitchedFilePathHd("Pano 2")).exists());
		assertFalse(new File(PhotoStorage.getStitchedFilePathHd("Taken")).exists());
	}

	@Test
	public void restitchFromViewerSkipsRename() throws Exception {
		writeImages("Pano 3", 2);
		// With restitch set, no rename dialog follows; the viewer opens directly and the
		// completion dialog is no longer showing.
		StitchPanoramaActivity activity = open(captured("Pano 3", 2).putExtra("restitch", true));
		confirmCompletion(activity);

		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("Pano 3", viewer.getStringExtra("FileName"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void resumeFromNotificationAfterTheJobEndedOpensViewer() throws Exception {
		// The extras of the service's progress notification; the queue is idle again by now.
		StitchPanoramaActivity activity = open(new Intent().putExtra("resume", true).putExtra("m_FolderName", "Pano 4")
				.putExtra("m_CurrentBitmapIndex", 2));
		// With no running job for this folder, one idle is enough for the screen to react.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Pano 4", shadowOf(activity).getNextStartedActivity().getStringExtra("FileName"));
		// No dialog is shown at all; the screen goes straight to the viewer for "Pano 4".
		assertNull(ShadowDialog.getLatestDialog());
	}
}
