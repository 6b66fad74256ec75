/*
 * Tests the live wallpaper. A PhotoWallpaper service and its engine are built before each test and
 * destroyed after it. Tests write stitched images into PhotoStorage and pick one through the
 * "wallpaperFileName" preference, either directly or from the settings list. They drive the engine
 * through surface, visibility and offset callbacks. What the GL thread loaded is read back by
 * counting "Loading panorama:" and "afterErrorLoadMessage" lines in the Debug log, after waiting
 * for that thread's queued work.
 */
package com.quarirex.photaf.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.ListView;

import com.quarirex.photaf.ui.livewallpaper.GLWallpaperService;
import com.quarirex.photaf.ui.livewallpaper.PhotoWallpaper;
import com.quarirex.photaf.ui.livewallpaper.PhotoWallpaperSettings;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import obg1.Photaf.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoWallpaperTest {

	private PhotoWallpaper mService;
	private WallpaperService.Engine mEngine;

	@Before
	public void startWallpaper() {
		// Storage is reported mounted before the service starts, so the tests can create stitched
		// folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mService = Robolectric.setupService(PhotoWallpaper.class);
		// The engine is created directly rather than attached by a host.
		mEngine = mService.onCreateEngine();
	}

	@After
	public void stopWallpaper() {
		// The engine is destroyed before the service that created it.
		mEngine.onDestroy();
		mService.onDestroy();
	}

	@Test
	public void pickingAPanoramaInTheSettingsLoadsItIntoTheWallpaper() throws Exception {
		stitched("Harbour");
		showOnHomeScreen();

		PhotoWallpaperSettings settings = Robolectric.buildActivity(PhotoWallpaperSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.findViewById(R.id.list);
		// One row for the one stitched folder. Clicking row 0 must store its name and close the
		// settings.
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);

		assertTrue(settings.isFinishing());
		assertEquals("Harbour", prefs().getString("wallpaperFileName", ""));
		awaitGLThread();
		// Requires at least one load of the pick, not exactly one.
		assertTrue(loads("Harbour") >= 1);
		assertEquals(0, loadErrors());
	}

	@Test
	public void withNoSavedPanoramasTheSettingsOnlyOfferToLeave() {
		PhotoWallpaperSettings settings = Robolectric.buildActivity(PhotoWallpaperSettings.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no stitched folders the settings show only this message; its positive button
		// finishes the activity.
		assertEquals(settings.getString(R.string.photaf_no_saved_files), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void hiddenWallpaperLoadsThePickOnlyWhenShownAgain() throws Exception {
		stitched("Harbour");
		stitched("Forest");
		pick("Harbour");
		showOnHomeScreen();
		assertTrue(loads("Harbour") >= 1);

		mEngine.onVisibilityChanged(false);
		// While hidden, a new pick must not be loaded; it loads exactly once when the wallpaper is
		// shown again.
		pick("Forest");
		awaitGLThread();
		assertEquals(0, loads("Forest"));

		mEngine.onVisibilityChanged(true);
		awaitGLThread();
		assertEquals(1, loads("Forest"));
		assertEquals(0, loadErrors());
	}

	@Test
	public void eachNewPickIsLoadedAgainWhileShown() throws Exception {
		stitched("Harbour");
		stitched("Forest");
		showOnHomeScreen();

		pick("Harbour");
		awaitGLThread();
		// Baseline count, since showing the wallpaper may already have loaded Harbour. Picking it
		// again must add exactly one load.
		int harbourLoads = loads("Harbour");
		pick("Forest");
		awaitGLThread();
		pick("Harbour");
		awaitGLThread();

		assertEquals(1, loads("Forest"));
		assertEquals(harbourLoads + 1, loads("Harbour"));
		assertEquals(0, loadErrors());
	}

	@Test
	public void homeScreenOffsetTurnsTheYawOnlyWhileShown() throws Exception {
		stitched("Harbour");
		pick("Harbour");
		showOnHomeScreen();

		// An x offset of 0.5 gives a yaw of 180. Once the wallpaper is hidden, a new offset leaves
		// the yaw where it was.
		mEngine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -540, 0);
		assertEquals(180f, renderer().mYaw, 0.001f);

		mEngine.onVisibilityChanged(false);
		mEngine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, -270, 0);
		assertEquals(180f, renderer().mYaw, 0.001f);
	}

	/** What the system does when the wallpaper goes on the home screen. */
	private void showOnHomeScreen() throws InterruptedException {
		SurfaceHolder holder = mEngine.getSurfaceHolder();
		// Surface created, then sized to 480x800, then made visible, followed by a wait for the GL
		// thread.
		mEngine.onSurfaceCreated(holder);
		mEngine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		mEngine.onVisibilityChanged(true);
		awaitGLThread();
	}

	/** Returns once everything queued on the engine's GL thread so far has run. */
	private void awaitGLThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		((GLWallpaperService.GLEngine) mEngine).queueEvent(done::countDown);
		// Fails the test if the queued countdown has not run within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private SharedPreferences prefs() {
		return mService.getSharedPreferences(PhotoWallpaper.SHARED_PREFS_NAME, 0);
	}

	private void pick(String name) {
		// commit() writes the change before it returns, so the next step sees the new name.
		prefs().edit().putString("wallpaperFileName", name).commit();
	}

	private static void stitched(String name) throws Exception {
		// The folder must be accepted by canCreateFolder before the image is written there.
		assertTrue(PhotoStorage.canCreateFolder(name));
		BufferedImage image = new BufferedImage(1600, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.BLUE, 1600, 200, Color.ORANGE));
		g.fillRect(0, 0, 1600, 200);
		g.dispose();
		// Only the normal stitched image is written, a 1600x200 blue-to-orange gradient, with no
		// HD image or config.
		assertTrue(ImageIO.write(image, "jpg", new File(PhotoStorage.getStitchedFilePath(name))));
	}

	private static int loads(String name) {
		return count("Loading panorama:" + name);
	}

	private static int loadErrors() {
		int errors = 0;
		// Errors match by prefix, while count() needs the whole message to match exactly.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Debug.TAG))
			if (item.msg.startsWith("afterErrorLoadMessage"))
				errors++;
		return errors;
	}

	private static int count(String message) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Debug.TAG))
			if (item.msg.equals(message))
				n++;
		return n;
	}

	private PhotoRenderer renderer() throws Exception {
		// The field is looked up on the engine's runtime class only.
		Field field = mEngine.getClass().getDeclaredField("mPhotoRenderer");
		field.setAccessible(true);
		return (PhotoRenderer) field.get(mEngine);
	}
}
