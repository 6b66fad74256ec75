/*
 * Robolectric tests of the panorama list screens, both PanoramasActivity and the older load,
 * delete and upload screens, together with static helpers that FacebookTest reuses. panorama
 * writes folders through PhotoStorage, and waitFor polls a condition while it advances the main
 * looper. waitForDialog, click, list and contextMenu are all built on waitFor. Upload tests call
 * server(), which starts a GalleryServer and points PhotafSettings at it; the server stores each
 * upload in server/gallery as N.jpg and N.properties, numbered from 1 in upload order, and
 * uploaded reads those properties back.
 */
package com.quarirex.photaf.panoramas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.photaf.stubs.GalleryServer;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.actions.delete.DeletePhotoActivity;
import com.quarirex.photaf.ui.actions.load.LoadPhotoActivity;
import com.quarirex.photaf.ui.actions.upload.UploadPhotoActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import obg1.Photaf.R;

@RunWith(RobolectricTestRunner.class)
public class PanoramasTest {

	/**
	 * Stays null unless a test called server(), which is why tearDown checks it first.
	 */
	GalleryServer mServer;

	@After
	public void tearDown() {
		if (mServer != null)
			mServer.stop();
	}

	/** A saved panorama: a stitched HD image (or none) and the folder's config. */
	static File panorama(String name, boolean stitched) throws Exception {
		// The folder is created before any file is written into it. Its path comes from
		// PhotoStorage, so the screens under test find it.
		File folder = new File(PhotoStorage.getFolderPath(name));
		folder.mkdirs();
		// A blank 400x100 JPEG stands in for the stitched image. When stitched is false no HD file
		// exists, which is the case the failed-upload tests rely on.
		if (stitched)
			ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(PhotoStorage.getStitchedFilePathHd(name)));
		try (FileWriter w = new FileWriter(PhotoStorage.getStitchedConfigFilePath(name))) {
			// Angle 12.5 and coverage 270 are written here. uploadSendsImageAndData expects them
			// back from the server as "12.5" and "270.0".
			w.write("{\"m_Angle\":12.5,\"m_PanoramaCoverage\":270}");
		}
		return folder;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// The condition has 10 seconds of real time to become true. Each round moves the looper's
		// clock ahead by 50 ms so that delayed messages run, then sleeps 10 ms so background
		// threads can make progress.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	static String title(Dialog dialog) {
		// The cast throws on any other dialog type, so callers check instanceof before they call
		// this.
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static AlertDialog waitForDialog(int titleId) throws Exception {
		// Titles are compared as resolved text, because the shadow stores the title as a
		// CharSequence rather than as a resource id.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title(ShadowDialog.getLatestDialog()).equals(text(titleId)));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling afterwards runs the handlers the click posted, so the next dialog or state change
		// is visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(Activity activity) throws Exception {
		ListView list = activity.findViewById(R.id.list);
		// The adapter may be set only after loading, so the code waits for it. populateItems then
		// lays out the rows, and without it getChildAt would return null.
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}

	/** Long-presses a row and picks an item of its context menu. */
	static void contextMenu(Activity activity, int row, int titleId) throws Exception {
		ListView list = list(activity);
		// The long press must be handled, and it raises the context menu as the latest dialog, an
		// AlertDialog with a list.
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Items are chosen by comparing their text with the resolved string. Every matching item
		// is clicked, and if nothing matches the menu is left as it is.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(text(titleId)))
				shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String rowText(ListView list, int row) {
		// The name shown in a row is read from the TextView with id R.id.text.
		return ((TextView) list.getChildAt(row).findViewById(R.id.text)).getText().toString();
	}

	PanoramasActivity start() {
		return Robolectric.buildActivity(PanoramasActivity.class).setup().get();
	}

	/**
	 * Each call starts a new server and overwrites mServer, so tearDown stops only the last one
	 * started; tests call this at most once.
	 */
	GalleryServer server() throws Exception {
		mServer = GalleryServer.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server"));
		new PhotafSettings(RuntimeEnvironment.getApplication()).setServerAddress(mServer.getBaseAddress());
		return mServer;
	}

	@Test
	public void tapOpensViewer() throws Exception {
		panorama("Alps", true);
		PanoramasActivity activity = start();
		ListView list = list(activity);
		assertEquals("Alps", rowText(list, 0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPanoramaActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is opened with Action 2 and the panorama's folder name as FileName.
		assertEquals(2, viewer.getIntExtra("Action", 0));
		assertEquals("Alps", viewer.getStringExtra("FileName"));
	}

	@Test
	public void renameFromContextMenu() throws Exception {
		panorama("Alps", true);
		PanoramasActivity activity = start();
		contextMenu(activity, 0, R.string.photaf_context_rename);
		AlertDialog rename = waitForDialog(R.string.photaf_rename_dialog_title);
		((EditText) rename.findViewById(R.id.EditTextFileName)).setText("Dolomites");
		click(rename, DialogInterface.BUTTON_POSITIVE);
		// A rename moves the folder itself: the new name exists and the old one is gone.
		assertTrue(PhotoStorage.folderExists("Dolomites"));
		assertFalse(PhotoStorage.folderExists("Alps"));
		assertEquals("Dolomites", rowText(list(activity), 0));
	}

	@Test
	public void renameRefusesTakenAndInvalidNames() throws Exception {
		panorama("Alps", true);
		panorama("Andes", true);
		PanoramasActivity activity = start();
		// "Alps" is already taken, and "a/b" contains a slash. Each attempt gets the rename error
		// dialog, which is dismissed before the next try.
		for (String name : new String[] { "Alps", "a/b" }) {
			contextMenu(activity, 0, R.string.photaf_context_rename);
			AlertDialog rename = waitForDialog(R.string.photaf_rename_dialog_title);
			((EditText) rename.findViewById(R.id.EditTextFileName)).setText(name);
			click(rename, DialogInterface.BUTTON_POSITIVE);
			click(waitForDialog(R.string.photaf_rename_error_dialog_title), DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(PhotoStorage.folderExists("Alps") && PhotoStorage.folderExists("Andes"));
	}

	@Test
	public void deleteConfirmsAndClosesWhenNoneLeft() throws Exception {
		panorama("Alps", true);
		PanoramasActivity activity = start();
		contextMenu(activity, 0, R.string.photaf_context_delete);
		click(waitForDialog(R.string.photaf_delete_file), DialogInterface.BUTTON_POSITIVE);
		// Deleting the only panorama raises a dialog titled with the app name, and confirming it
		// finishes the screen.
		AlertDialog closing = waitForDialog(R.string.app_name);
		assertFalse(PhotoStorage.folderExists("Alps"));
		click(closing, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareOffersStitchedImage() throws Exception {
		panorama("Alps", true);
		PanoramasActivity activity = start();
		contextMenu(activity, 0, R.string.photaf_context_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing wraps an ACTION_SEND intent, which carries the stitched image as EXTRA_STREAM,
		// inside a chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void uploadSendsImageAndData() throws Exception {
		GalleryServer server = server();
		panorama("Alps", true);
		PanoramasActivity activity = start();
		contextMenu(activity, 0, R.string.photaf_context_upload);
		AlertDialog caption = waitForDialog(R.string.photaf_upload_dialog_title);
		((EditText) caption.findViewById(R.id.EditTextFileName)).setText("My Alps");
		click(caption, DialogInterface.BUTTON_POSITIVE);
		// A warning dialog comes between the caption and the upload, and it must be confirmed
		// before the upload starts.
		click(waitForDialog(R.string.photaf_dialog_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
		waitForDialog(R.string.photaf_upload_succses_title);
		File gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server/gallery");
		assertTrue(new File(gallery, "1.jpg").length() > 0);
		Properties data = new Properties();
		data.load(new FileInputStream(new File(gallery, "1.properties")));
		assertEquals("My Alps", data.getProperty("caption"));
		// The float coverage 270 comes back in its Java string form, "270.0".
		assertEquals("270.0", data.getProperty("coverage"));
		assertEquals("12.5", data.getProperty("angle"));
	}

	@Test
	public void uploadErrors() throws Exception {
		server();
		panorama("Empty", false);
		File broken = panorama("Broken", false);
		// "Broken" has a stitched file whose content is plain text. The upload reaches the server,
		// which refuses it with its own message.
		new FileWriter(new File(broken, PhotoStorage.STITCHED)).append("not an image").close();
		PanoramasActivity activity = start();
		// No stitched image: the error dialog at once.
		contextMenu(activity, list(activity).getAdapter().getItem(0).equals("Empty") ? 0 : 1, R.string.photaf_context_upload);
		click(waitForDialog(R.string.photaf_upload_dialog_title), DialogInterface.BUTTON_POSITIVE);
		// "Empty" has no stitched file, so the error follows the caption straight away, with no
		// warning dialog.
		click(waitForDialog(R.string.photaf_upload_error_title), DialogInterface.BUTTON_POSITIVE);
		// Refused by the server: its message is shown.
		contextMenu(activity, list(activity).getAdapter().getItem(0).equals("Broken") ? 0 : 1, R.string.photaf_context_upload);
		click(waitForDialog(R.string.photaf_upload_dialog_title), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(R.string.photaf_dialog_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
		AlertDialog error = waitForDialog(R.string.photaf_upload_error_title);
		assertTrue(shadowOf(error).getMessage().toString().contains("The file is not a JPEG image"));
	}

	@Test
	public void emptyListOffersNewPanoramaOrCloses() throws Exception {
		PanoramasActivity activity = start();
		// With no saved panoramas, the positive button creates a new folder, passes its name as
		// FileName to NewPanoramaActivity and finishes the list.
		click(waitForDialog(R.string.photaf_dialog_no_saved_files), DialogInterface.BUTTON_POSITIVE);
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewPanoramaActivity.class.getName(), capture.getComponent().getClassName());
		assertTrue(PhotoStorage.folderExists(capture.getStringExtra("FileName")));
		assertTrue(activity.isFinishing());

		// The folder made by the first start is removed so that the second start again finds the
		// list empty.
		PhotoStorage.deletePhotoFile(capture.getStringExtra("FileName"));
		PanoramasActivity second = start();
		click(waitForDialog(R.string.photaf_dialog_no_saved_files), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(second.isFinishing());
		// The negative button only closes the screen; no activity is started.
		assertEquals(null, shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void olderLoadScreenRenames() throws Exception {
		panorama("Alps", true);
		LoadPhotoActivity activity = Robolectric.buildActivity(LoadPhotoActivity.class).setup().get();
		// On the older load screen, a long press opens the rename dialog directly, with no context
		// menu in between.
		assertTrue(list(activity).getChildAt(0).performLongClick());
		AlertDialog rename = waitForDialog(R.string.photaf_rename_dialog_title);
		((EditText) rename.findViewById(R.id.EditTextFileName)).setText("Dolomites");
		click(rename, DialogInterface.BUTTON_POSITIVE);
		assertTrue(PhotoStorage.folderExists("Dolomites"));
		assertEquals("Dolomites", rowText(list(activity), 0));
	}

	@Test
	public void olderDeleteScreenDeletes() throws Exception {
		panorama("Alps", true);
		panorama("Andes", true);
		DeletePhotoActivity activity = Robolectric.buildActivity(DeletePhotoActivity.class).setup().get();
		ListView list = list(activity);
		// The name is read before the delete, because the adapter's contents change afterwards.
		String name = (String) list.getAdapter().getItem(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		click(waitForDialog(R.string.photaf_delete_file), DialogInterface.BUTTON_POSITIVE);
		// The wait lasts until the folder is gone and the count has dropped from 2 to 1. Because
		// one panorama remains, the screen stays open.
		waitFor(() -> !PhotoStorage.folderExists(name) && list.getAdapter().getCount() == 1);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void olderUploadScreenUploads() throws Exception {
		server();
		panorama("Alps", true);
		UploadPhotoActivity activity = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
		ListView list = list(activity);
		// The older upload screen shows its warning as soon as it opens, before any row is chosen.
		click(waitForDialog(R.string.photaf_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
		list.performItemClick(list.getChildAt(0), 0, 0);
		click(waitForDialog(R.string.photaf_upload_dialog_title), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(R.string.photaf_dialog_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
		waitForDialog(R.string.photaf_upload_succses_title);
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server/gallery/1.jpg").exists());
	}

	static Properties uploaded(int id) throws Exception {
		Properties data = new Properties();
		data.load(new FileInputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server/gallery/" + id + ".properties")));
		return data;
	}

	@Test
	public void uploadAfterGeotaggedOneCarriesNoCoordinates() throws Exception {
		server();
		panorama("Alps", true);
		try (FileWriter w = new FileWriter(PhotoStorage.getStitchedConfigFilePath("Alps"))) {
			w.write("{\"m_Angle\":0,\"m_PanoramaCoverage\":360,\"m_Latitude\":46.5,\"m_Longitude\":11.3}");
		}
		panorama("Andes", true);
		PanoramasActivity activity = start();
		// Both screens are opened up front, and the older screen's opening warning is dismissed
		// once, before the loop.
		UploadPhotoActivity older = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
		click(waitForDialog(R.string.photaf_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 4; i++) {
			String name = i % 2 == 0 ? "Alps" : "Andes";
			ListView list = list(i < 2 ? activity : older);
			// Rows are matched by name because the list order is not fixed.
			int row = list.getAdapter().getItem(0).equals(name) ? 0 : 1;
			if (i < 2)
				contextMenu(activity, row, R.string.photaf_context_upload);
			else
				list.performItemClick(list.getChildAt(row), row, 0);
			click(waitForDialog(R.string.photaf_upload_dialog_title), DialogInterface.BUTTON_POSITIVE);
			click(waitForDialog(R.string.photaf_dialog_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
			click(waitForDialog(R.string.photaf_upload_succses_title), DialogInterface.BUTTON_POSITIVE);
			assertEquals(name, uploaded(i + 1).getProperty("caption"));
			assertEquals(Boolean.toString(i % 2 == 0), uploaded(i + 1).getProperty("hasGeo"));
		}
	}

	@Test
	public void uploadAndDeleteFinishingAfterScreenLeftAreDropped() throws Exception {
		server();
		panorama("Alps", true);
		panorama("Andes", true);
		ActivityController<PanoramasActivity> controller = Robolectric.buildActivity(PanoramasActivity.class).setup();
		PausedExecutorService background = new PausedExecutorService();
		// The executor is replaced after setup, so the list's first load has already run the
		// normal way.
		ShadowPausedAsyncTask.overrideExecutor(background);
		int alps = list(controller.get()).getAdapter().getItem(0).equals("Alps") ? 0 : 1;
		contextMenu(controller.get(), alps, R.string.photaf_context_upload);
		click(waitForDialog(R.string.photaf_upload_dialog_title), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(R.string.photaf_dialog_upload_warning_title), DialogInterface.BUTTON_POSITIVE);
		// 1 - alps picks the other row, which is "Andes".
		contextMenu(controller.get(), 1 - alps, R.string.photaf_context_delete);
		click(waitForDialog(R.string.photaf_delete_file), DialogInterface.BUTTON_POSITIVE);
		background.runAll();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alps", uploaded(1).getProperty("caption"));
		assertFalse(PhotoStorage.folderExists("Andes"));
	}
}
