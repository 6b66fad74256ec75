/*
 * Runs ViewPanoramaActivity in Robolectric with a GL shadow that counts draw calls. Each test
 * builds a folder the way the stitcher leaves it and starts the activity with the extras the app
 * passes. It then waits for frames and reads renderer state such as yaw, current tile and UV
 * parameters, directly or by reflection. The waiting helpers idle the main looper while the GL
 * thread draws, and they fail after 20 seconds. The static helpers at the end are shared with the
 * map viewer's test.
 */
package com.quarirex.photaf.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarirex.photaf.stubs.GalleryServer;
import com.quarirex.photaf.stubs.ShadowGLSurfaceViewDevice;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.PhotoView;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer2;
import com.quarirex.photaf.ui.viewer.rendering.opengl2.PanoTileTexture;
import com.quarirex.photaf.utils.PhotoStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import obg1.Photaf.R;

@RunWith(RobolectricTestRunner.class)
public class ViewPanoramaActivityTest {

	// Menu rows in the order the viewer adds them
	static final int TOGGLE = 0, SHARE = 1, STITCH = 2, HD = 3;

	/**
	 * Serves as the gallery server's root in web mode, and JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void opensStitchedFolderFromItsIntent() throws Exception {
		// Needed before start: the casts to PhotoRenderer2 below depend on the activity seeing a
		// GLES 2 device.
		useGles2();
		// Angle 40 and coverage 180, with no HD image and a 1600-wide normal image.
		makeFolder("pano", config(40, 180, ""), 0, 1600);
		// Action 2 with an elapsed time of 12345 ms, which the label shows as 12.35 seconds.
		ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 2, "pano", 12345);
		awaitFrames(2);

		PhotoView view = photoView(activity);
		PhotoRenderer2 renderer = (PhotoRenderer2) view.getPhotoRenderer();
		// The loading dialog was shown, then removed (Robolectric's removeDialog does not dismiss).
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// A null dialog for DIALOG_LOAD shows that removeDialog ran for it.
		assertNull(shadowOf(activity).getDialogById(activity.DIALOG_LOAD));
		assertNull(ShadowToast.getLatestToast());
		ViewGroup main = activity.findViewById(R.id.MainLayout);
		// The stitch-time label is the last child of the main layout.
		assertEquals("Total Stitching time: 12.35 Seconds", ((TextView) main.getChildAt(main.getChildCount() - 1)).getText().toString());

		// Just stitched, so it spins; a touch stops it and a drag turns it, doubled for 180 degrees.
		float yaw = renderer.mYaw;
		awaitFrames(3);
		assertNotEquals(yaw, renderer.mYaw, 0.0001f);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		awaitFrames(2);
		yaw = renderer.mYaw;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		// Dragging from x=200 to x=100 adds 100 * 2 * 0.1 / 1.2, about 16.67 degrees. The factor 2
		// comes from the coverage of 180 against a full 360.
		assertEquals(yaw + 100 * 2 * 0.1f / 1.2f, renderer.mYaw, 0.001f);

		// Compass mode: no turn from the sensors, so the yaw is the config angle's offset alone.
		RoboMenu menu = menu(activity);
		activity.onOptionsItemSelected(menu.getItem(TOGGLE));
		awaitFrames(2);
		// 180 + 30 - 40 = 170, where 40 is the config angle.
		assertEquals(180 + 30 - 40, renderer.mYaw, 0.001f);
	}

	@Test
	public void prefersHdImageThenNormal() throws Exception {
		useGles2();
		// The folder holds a 4000-wide HD image and an 800-wide normal image.
		makeFolder("hd", config(0, 360, ""), 4000, 800);
		ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 2, "hd", 0);
		awaitFrames(2);
		final PhotoRenderer2 renderer = (PhotoRenderer2) photoView(activity).getPhotoRenderer();
		// The 4000-wide HD image is split into 3 tiles.
		assertEquals(3, field(renderer, "mNumTiles"));
		// A yaw of 359 lies in the last tile, index 2.
		renderer.setYaw(359);
		assertTileShown(renderer, 2);

		// The normal image has one tile: the view moves to it and keeps drawing.
		new File(PhotoStorage.getStitchedFilePathHd("hd")).delete();
		activity.onOptionsItemSelected(menu(activity).getItem(HD));
		assertTrue(photoView(activity).isHdMode());
		// The reload happens on the GL thread, so the test polls rather than checking once.
		await(() -> ((Integer) field(renderer, "mNumTiles")) == 1);
		assertTileShown(renderer, 0);
		assertTrue((Boolean) field(renderer, "mIsReady"));
	}

	@Test
	public void noDemoSpinWhenSwitchedOff() throws Exception {
		useGles2();
		makeFolder("still", config(0, 360, ""), 0, 800);
		ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 2, "still", 0);
		awaitFrames(2);
		PhotoRenderer2 renderer = (PhotoRenderer2) photoView(activity).getPhotoRenderer();
		// With the demo off, three further frames must leave the yaw exactly unchanged (delta 0).
		renderer.setDemo(false);
		float yaw = renderer.mYaw;
		awaitFrames(3);
		assertEquals(yaw, renderer.mYaw, 0);
	}

	@Test
	public void purgedTileCanBePaintedAgain() {
		// Needs no activity or GL. A 4x2 tile is painted from a bitmap of the same size, purged,
		// then painted again, and its painted flag must follow each step.
		PanoTileTexture tile = new PanoTileTexture(4, 2);
		Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		Rect all = new Rect(0, 0, 4, 2);
		tile.paintPanorama(source, all, all, null);
		tile.purgeBitmap();
		assertFalse(tile.hasBeenPainted());
		tile.paintPanorama(source, all, all, null);
		assertTrue(tile.hasBeenPainted());
	}

	@Test
	public void picksTilesAcrossTheSeam() throws Exception {
		useGles2();
		// Only the 4000-wide HD image is written; a width of 0 skips the normal one.
		makeFolder("seam", config(0, 360, ""), 4000, 0);
		ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 2, "seam", 0);
		awaitFrames(2);
		PhotoRenderer2 renderer = (PhotoRenderer2) photoView(activity).getPhotoRenderer();

		renderer.setYaw(359.5f);
		assertTileShown(renderer, 2);
		// 12 px is one degree at scale 1.2: past 360 to 0.5, then back to -1.5
		renderer.onScroll(null, null, 12, 0);
		assertEquals(0.5f, renderer.mYaw, 0.001f);
		assertTileShown(renderer, 0);
		// -24 px is two degrees back, from 0.5 to -1.5, which must show the last tile again.
		renderer.onScroll(null, null, -24, 0);
		assertTileShown(renderer, 2);
	}

	@Test
	public void coverageIsClampedAndScalesDrags() throws Exception {
		useGles2();
		makeFolder("cov", config(0, 360, ""), 0, 800);
		ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 2, "cov", 0);
		awaitFrames(2);
		PhotoRenderer2 renderer = (PhotoRenderer2) photoView(activity).getPhotoRenderer();

		// coverage, drag factor: below 60 counts as 60, above 360 as 360
		float[][] cases = { { 30, 6 }, { 180, 2 }, { 400, 1 } };
		for (float[] c : cases) {
			photoView(activity).setPanoramaCoverage(c[0]);
			renderer.setYaw(100);
			renderer.onScroll(null, null, 12, 0);
			assertEquals(100 + c[1], renderer.mYaw, 0.001f);
		}
	}

	@Test
	public void restitchCountsImagesFromTheFirst() throws Exception {
		makeFolder("re", config(25, 200, ""), 0, 800);
		// Images 0 to 4 and 6 exist. Counting from image 0 stops at the gap, so the restitch
		// intent carries 5.
		for (int i : new int[] { 0, 1, 2, 3, 4, 6 }) {
			new File(PhotoStorage.getFilePathByIndex("re", i)).createNewFile();
		}
		ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 2, "re", 0);
		awaitFrames(2);
		activity.onOptionsItemSelected(menu(activity).getItem(STITCH));
		Intent stitch = shadowOf(activity).getNextStartedActivity();
		assertEquals(StitchPanoramaActivity.class.getName(), stitch.getComponent().getClassName());
		assertEquals(5, stitch.getIntExtra("m_CurrentBitmapIndex", 0));
		assertEquals("re", stitch.getStringExtra("m_FolderName"));
		assertEquals(25f, stitch.getFloatExtra("m_Angle", 0), 0);
		assertEquals(200f, stitch.getFloatExtra("m_PanoramaCoverage", 0), 0);
		assertTrue(stitch.getBooleanExtra("restitch", false));
		// The viewer finishes once it has started the stitcher.
		assertTrue(activity.isFinishing());

		// Without image 0 there is nothing to stitch.
		new File(PhotoStorage.getFilePathByIndex("re", 0)).delete();
		activity = start(ViewPanoramaActivity.class, 2, "re", 0);
		activity.onOptionsItemSelected(menu(activity).getItem(STITCH));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void webModeLoadsFromGalleryWithShareAndStitchDisabled() throws Exception {
		useGles2();
		// The server serves files under the temporary folder, and the test writes a 1200x400 image
		// there as gallery/7.jpg.
		GalleryServer server = GalleryServer.start(mTmp.getRoot());
		try {
			writeJpeg(new File(mTmp.getRoot(), "gallery/7.jpg"), 1200, 400);
			new PhotafSettings(RuntimeEnvironment.getApplication()).setServerAddress(server.getBaseAddress());
			// Action 3 opens "7" from the gallery server rather than from a local folder.
			ViewPanoramaActivity activity = start(ViewPanoramaActivity.class, 3, "7", 0);
			awaitFrames(2);
			// The server's thumbnail, 256 px high
			assertEquals(768, field(photoView(activity).getPhotoRenderer(), "mPanoWidth"));
			assertNull(ShadowToast.getLatestToast());
			RoboMenu menu = menu(activity);
			assertFalse(menu.getItem(SHARE).isEnabled());
			assertFalse(menu.getItem(STITCH).isEnabled());
			assertTrue(menu.getItem(HD).isEnabled());
		} finally {
			server.stop();
		}
	}

	// Helpers, shared with the map viewer's test

	static void useGles2() {
		ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0.
		info.reqGlEsVersion = 0x20000;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setDeviceConfigurationInfo(info);
	}

	static String config(float angle, float coverage, String more) {
		// The extra text must be empty or begin with a comma. Floats print with a decimal, so
		// config(40, 180, "") gives {"m_Angle":40.0,"m_PanoramaCoverage":180.0}.
		return "{\"m_Angle\":" + angle + ",\"m_PanoramaCoverage\":" + coverage + more + "}";
	}

	/** A folder as the stitcher leaves it; a width of 0 leaves that image out. */
	static void makeFolder(String name, String config, int hdWidth, int width) throws Exception {
		new File(PhotoStorage.getFolderPath(name)).mkdirs();
		// The config file is written for every folder, even when neither image is.
		Files.writeString(new File(PhotoStorage.getStitchedConfigFilePath(name)).toPath(), config);
		if (hdWidth > 0) {
			writeJpeg(new File(PhotoStorage.getStitchedFilePathHd(name)), hdWidth, 200);
		}
		if (width > 0) {
			writeJpeg(new File(PhotoStorage.getStitchedFilePath(name)), width, 200);
		}
	}

	static void writeJpeg(File file, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Red ramps across x and green down y, with no blue; halfway across a 1600-wide
				// image red is 127.
				image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
			}
		}
		ImageIO.write(image, "jpg", file);
	}

	/** Starts the viewer with the extras the app gives it. */
	static <T extends Activity> T start(Class<T> type, int action, String fileName, long elapsedTime) {
		Bundle b = new Bundle();
		b.putInt("Action", action);
		b.putString("FileName", fileName);
		// An elapsed time of 0 leaves out the mElapsedTime extra altogether.
		if (elapsedTime != 0) {
			b.putLong("mElapsedTime", elapsedTime);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(b);
		// setup() takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static PhotoView photoView(Activity activity) {
		// The PhotoView is the first child of MainLayout.
		return (PhotoView) ((ViewGroup) activity.findViewById(R.id.MainLayout)).getChildAt(0);
	}

	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// The activity fills the menu itself, so the indices follow the TOGGLE, SHARE, STITCH and
		// HD constants.
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Idles the main looper while the GL thread works, until the check holds. */
	static void await(BooleanSupplier check) throws InterruptedException {
		// Each pass runs pending main-looper work, then sleeps 5 ms so the GL thread can move on.
		// Once 20 seconds pass, the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!check.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Waits for n more draw calls: the panorama is loaded and drawn. */
	static void awaitFrames(int n) throws InterruptedException {
		// The target counts from the current total, so n means frames drawn after this call.
		final int target = ShadowGLSurfaceViewDevice.sDrawCalls.get() + n;
		await(() -> ShadowGLSurfaceViewDevice.sDrawCalls.get() >= target);
	}

	static void assertTileShown(PhotoRenderer2 renderer, int tile) throws Exception {
		// Waits two frames so the renderer has applied any yaw set just before.
		awaitFrames(2);
		assertEquals(tile, field(renderer, "mCurrTile"));
		// The view, from the U offset across the U scale, stays inside the tile.
		float[] uv = (float[]) field(renderer, "mUVParameters");
		// For example, a U offset of 0.7 with a scale of 0.3 ends exactly at 1.0, which still
		// passes.
		assertTrue(uv[2] >= 0 && uv[2] + uv[0] <= 1);
	}

	static Object field(Object target, String name) {
		try {
			// getDeclaredField searches only the object's own class, not its superclasses. Lookup
			// failures become an AssertionError, so the test fails rather than erroring.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
