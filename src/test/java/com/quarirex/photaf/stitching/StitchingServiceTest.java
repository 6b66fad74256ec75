/*
 * Runs the stitching service in Robolectric and checks the files and notifications it leaves
 * behind. Each test queues stitch configurations on the service and idles until it reports idle. A
 * configuration is either a one-shot job for a folder or a background session of start, add, and
 * finish or cancel steps. The test then reads the HD panorama, its config JSON, the EXIF GPS tags
 * and the posted notifications. Strip images, session steps and the strip width WIDTH come from
 * the stitch activity's test. A fresh service is created before each test and destroyed after it,
 * so queue state never carries from one test to the next.
 */
package com.quarirex.photaf.stitching;

import static com.quarirex.photaf.stitching.StitchPanoramaActivityTest.WIDTH;
import static com.quarirex.photaf.stitching.StitchPanoramaActivityTest.idleUntil;
import static com.quarirex.photaf.stitching.StitchPanoramaActivityTest.step;
import static com.quarirex.photaf.stitching.StitchPanoramaActivityTest.writeImages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.ExifInterface;

import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.utils.PhotoStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StitchingServiceTest {

	ServiceController<StitchingService> mController;
	StitchingService mService;

	@Before
	public void setUp() {
		// create() runs the service's onCreate, and the test then drives it directly through
		// addToQueue rather than by sending it intents.
		mController = Robolectric.buildService(StitchingService.class).create();
		mService = mController.get();
	}

	@After
	public void tearDown() {
		mController.destroy();
	}

	/**
	 * Builds one session step with the shared step() helper and queues it with a null second
	 * argument. The step is returned so the test can read the m_Id it was given.
	 */
	private StitchConfiguration queue(BackgroundState state, String folder, int image) {
		StitchConfiguration step = step(state, folder, image);
		mService.addToQueue(step, null);
		return step;
	}

	/**
	 * A one-shot stitch of a folder. m_CurrentBitmapIndex is set to the number of images the tests
	 * wrote for that folder, e.g. 2 for images 0 and 1.
	 */
	private StitchConfiguration job(String folder, int images) {
		StitchConfiguration job = new StitchConfiguration();
		job.m_FolderName = folder;
		job.m_CurrentBitmapIndex = images;
		return job;
	}

	/**
	 * Reads a string extra from the Intent saved inside the notification's content PendingIntent,
	 * through Robolectric's shadow.
	 */
	private static String extra(Notification notification, String name) {
		return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(name);
	}

	/**
	 * Returns 0, 1 or 2 for whichever of red, green or blue is largest, and ties fall to the later
	 * channel. For example, 0xFF2010 gives r=255, g=32, b=16, so the result is 0; r=g=200 with b=0
	 * gives 1.
	 */
	private static int dominant(int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		return r > g && r > b ? 0 : g > b ? 1 : 2;
	}

	@Test
	public void backgroundSessionStitchesImagesInTheOrderAdded() throws Exception {
		// The assertions below expect image i to be dominated by channel i, and the images are
		// added in the order 2, 1, 0.
		writeImages("Bg", 3);
		StitchConfiguration start = queue(BackgroundState.BG_START, "Bg", 0);
		for (int image : new int[] { 2, 1, 0 })
			queue(BackgroundState.BG_ADD, "Bg", image);
		StitchConfiguration finish = queue(BackgroundState.BG_FINISH, "Bg", 2);
		idleUntil(mService::isIdle);

		BufferedImage panorama = ImageIO.read(new File(PhotoStorage.getStitchedFilePathHd("Bg")));
		// Three strip widths minus two overlaps, each 30% of WIDTH truncated to int. With a width
		// of 100, for example, that is 300 - 2*30 = 240.
		assertEquals(WIDTH * 3 - 2 * (int) (WIDTH * 0.3f), panorama.getWidth());
		// Samples at row 10: near the left edge (image 2, added first), at the middle (image 1)
		// and near the right edge (image 0, added last).
		assertEquals(2, dominant(panorama.getRGB(2, 10)));
		assertEquals(1, dominant(panorama.getRGB(panorama.getWidth() / 2, 10)));
		assertEquals(0, dominant(panorama.getRGB(panorama.getWidth() - 3, 10)));
		// The session keeps one notification, which ends as the completion notice.
		assertEquals(start.m_Id, finish.m_Id);
		NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		// finish.m_Id equals start.m_Id, so this fetches the session's single notification.
		Notification done = shadowOf(manager).getNotification(finish.m_Id);
		assertEquals("Stitching Completed", shadowOf(done).getContentTitle().toString());
	}

	@Test
	public void cancelledSessionWritesNothingAndIsDropped() throws Exception {
		writeImages("Gone", 2);
		queue(BackgroundState.BG_START, "Gone", 0);
		queue(BackgroundState.BG_ADD, "Gone", 0);
		queue(BackgroundState.BG_ADD, "Gone", 1);
		queue(BackgroundState.BG_CANCEL, "Gone", 1);
		idleUntil(mService::isIdle);
		// After a cancel, neither the HD panorama nor its config file may exist.
		assertFalse(new File(PhotoStorage.getStitchedFilePathHd("Gone")).exists());
		assertFalse(new File(PhotoStorage.getStitchedConfigFilePath("Gone")).exists());

		// A new session starts empty: its one image is the whole panorama.
		queue(BackgroundState.BG_START, "Gone", 0);
		// If the cancelled session's images had carried over, the result would be wider than the
		// single WIDTH asserted below.
		queue(BackgroundState.BG_ADD, "Gone", 1);
		queue(BackgroundState.BG_FINISH, "Gone", 1);
		idleUntil(mService::isIdle);
		assertEquals(WIDTH, ImageIO.read(new File(PhotoStorage.getStitchedFilePathHd("Gone"))).getWidth());
	}

	@Test
	public void configJsonHoldsGpsOnlyWhenGeotagged() throws Exception {
		// saveToJsonObject writes coordinates only when m_HasGps is set. The first write has
		// latitude and longitude filled in but the flag still false.
		File file = File.createTempFile("config", ".json");
		StitchConfiguration configuration = new StitchConfiguration();
		configuration.m_Angle = 90;
		configuration.m_PanoramaCoverage = 270;
		configuration.m_Latitude = -12.5;
		configuration.m_Longitude = 130.75;

		StitchingService.saveToJsonObject(file.getPath(), configuration);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		assertEquals(270, json.getDouble("m_PanoramaCoverage"), 0.001);
		// Both coordinate keys must be absent, not merely one of them.
		assertFalse(json.has("m_Latitude") || json.has("m_Longitude"));

		configuration.m_HasGps = true;
		StitchingService.saveToJsonObject(file.getPath(), configuration);
		json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		assertEquals(-12.5, json.getDouble("m_Latitude"), 0.0001);
		assertEquals(130.75, json.getDouble("m_Longitude"), 0.0001);
	}

	@Test
	public void exifReferenceLettersFollowTheSigns() throws Exception {
		// A geotagged stitch of the folder, as the stitch screen queues it
		writeImages("Geo", 2);
		// Negative latitude and longitude must come out as the "S" and "W" reference letters.
		// getLatLong then recombines each letter with its magnitude into the signed values.
		StitchConfiguration job = new StitchConfiguration();
		job.m_FolderName = "Geo";
		job.m_CurrentBitmapIndex = 2;
		job.m_HasGps = true;
		job.m_Latitude = -33.5;
		job.m_Longitude = -70.25;
		mService.addToQueue(job, null);
		idleUntil(mService::isIdle);
		String path = PhotoStorage.getStitchedFilePathHd("Geo");
		ExifInterface exif = new ExifInterface(path);
		assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(-33.5, latLong[0], 0.001);
		assertEquals(-70.25, latLong[1], 0.001);

		// updateExifGeoTag gets its own ExifInterface on the file. Reopening the file afterwards
		// reads back what it stored, which with positive values is "N" and "E".
		mService.updateExifGeoTag(51.5, 0.125, new ExifInterface(path));
		exif = new ExifInterface(path);
		assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
	}

	@Test
	public void twoJobsInARowKeepTheirOwnNoticesAndFolders() throws Exception {
		writeImages("First", 2);
		writeImages("Second", 2);
		NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		StitchConfiguration first = job("First", 2), second = job("Second", 2);
		// Both adds and the first check run while this thread holds the service's monitor, so any
		// service code that synchronizes on the service waits until the block ends.
		synchronized (mService) {
			mService.addToQueue(first, null);
			mService.addToQueue(second, null);
			// Right after both adds, the second job's notification already exists and its intent
			// names the second folder, not the first.
			assertEquals("Second", extra(shadowOf(manager).getNotification(second.m_Id), "m_FolderName"));
		}
		idleUntil(mService::isIdle);
		// The channel "obg1.Photaf" exists and is not switched off.
		assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("obg1.Photaf").getImportance());
		for (StitchConfiguration job : new StitchConfiguration[] { first, second }) {
			Notification done = shadowOf(manager).getNotification(job.m_Id);
			assertEquals("Stitching Completed", shadowOf(done).getContentTitle().toString());
			// Each completion notice opens with its own job's folder in the "FileName" extra.
			assertEquals(job.m_FolderName, extra(done, "FileName"));
		}
	}

	@Test
	public void failedStitchIsNotReportedCompleted() throws Exception {
		// Folders without their pictures: the stitcher throws for both the job and the session.
		new File(PhotoStorage.getFolderPath("Lost")).mkdirs();
		// A one-shot job and a full session both target the empty "Lost" folder.
		mService.addToQueue(job("Lost", 2), null);
		queue(BackgroundState.BG_START, "Lost", 0);
		queue(BackgroundState.BG_ADD, "Lost", 0);
		queue(BackgroundState.BG_FINISH, "Lost", 0);
		idleUntil(mService::isIdle);
		NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			assertNotEquals("Stitching Completed", shadowOf(notification).getContentTitle().toString());
		// The config file is still written for the failed stitch, with m_IsStitched false.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(PhotoStorage.getStitchedConfigFilePath("Lost")).toPath())));
		assertFalse(config.getBoolean("m_IsStitched"));
	}
}
