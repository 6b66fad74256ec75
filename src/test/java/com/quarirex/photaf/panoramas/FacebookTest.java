/*
 * Robolectric tests that drive FacebookActivity against a GalleryServer started fresh for each
 * test under the app cache directory. setUp writes the server's address into PhotafSettings before
 * any test builds the activity, and tearDown stops the server. share starts the activity with
 * filename, caption and webView extras. The tests then wait on dialogs through the helpers
 * borrowed from PanoramasTest and check three things: the server's gallery folder, the feed
 * dialog's message and the "facebook-session" shared preferences.
 */
package com.quarirex.photaf.panoramas;

import static com.quarirex.photaf.panoramas.PanoramasTest.click;
import static com.quarirex.photaf.panoramas.PanoramasTest.panorama;
import static com.quarirex.photaf.panoramas.PanoramasTest.waitFor;
import static com.quarirex.photaf.panoramas.PanoramasTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quarirex.photaf.stubs.GalleryServer;
import com.quarirex.photaf.ui.actions.facebook.FacebookActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import obg1.Photaf.R;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * A new server for each test, started in setUp and stopped in tearDown, so uploads from one
	 * test never show up in another.
	 */
	GalleryServer mServer;
	File mGallery;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		mServer = GalleryServer.start(new File(context.getCacheDir(), "server"));
		// This folder sits inside the root given to GalleryServer.start, and uploads land here;
		// the tests expect the first upload of a run to be stored as "1.jpg".
		mGallery = new File(context.getCacheDir(), "server/gallery");
		new PhotafSettings(context).setServerAddress(mServer.getBaseAddress());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	FacebookActivity share(String filename, boolean webView) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class)
				.putExtra("filename", filename).putExtra("caption", "Summit").putExtra("webView", webView);
		// setup() runs the activity through create, start and resume, so its work has begun by the
		// time the instance is returned.
		return Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
	}

	/** The feed dialog of the sign-in service, once the upload is done. */
	static AlertDialog feedDialog() throws Exception {
		// Unlike waitForDialog, this matches the literal title "feed" rather than a string
		// resource. The instanceof test must come first because title casts to AlertDialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& PanoramasTest.title(ShadowDialog.getLatestDialog()).equals("feed"));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static SharedPreferences session() {
		// The tests read "access_token" here to tell whether a sign-in happened, and seed it to
		// make the activity skip one.
		return RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	}

	@Test
	public void signsInUploadsAndPosts() throws Exception {
		panorama("Alps", true);
		FacebookActivity activity = share("Alps", false);
		AlertDialog feed = feedDialog();
		// The first upload of the run is stored as 1, and the feed message carries the same number
		// as PanoramaId=1.
		assertTrue(new File(mGallery, "1.jpg").exists());
		assertTrue(shadowOf(feed).getMessage().toString().contains("PanoramaId=1"));
		// A stored token shows that the sign-in step ran and saved its session.
		assertTrue(session().getString("access_token", null) != null);
		click(feed, DialogInterface.BUTTON_POSITIVE);
		// Confirming the feed leads to the success dialog, and dismissing that dialog finishes the
		// activity.
		click(waitForDialog(R.string.photaf_upload_succses_title_fb), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedSessionSkipsSignInAndWebViewTakesTheId() throws Exception {
		// "expires_in" is stored as an absolute time one hour ahead (now + 3,600,000 ms). commit()
		// writes synchronously, so the session is on disk before share runs.
		session().edit().putString("access_token", "saved-token")
				.putLong("expires_in", System.currentTimeMillis() + 3600000).commit();
		// With webView set, the filename "42" is used directly as the id, so PanoramaId=42 appears
		// and nothing is uploaded.
		share("42", true);
		AlertDialog feed = feedDialog();
		assertTrue(shadowOf(feed).getMessage().toString().contains("PanoramaId=42"));
		assertFalse(new File(mGallery, "1.jpg").exists());
		// The seeded token is still in place, which means no new sign-in replaced it.
		assertEquals("saved-token", session().getString("access_token", null));
	}

	@Test
	public void failedUploadShowsError() throws Exception {
		// This panorama has no stitched image, so the upload fails and the error dialog appears.
		panorama("Empty", false);
		FacebookActivity activity = share("Empty", false);
		click(waitForDialog(R.string.photaf_upload_error_title), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void feedAnswerWithoutPostIdShowsErrorAndCancelCloses() throws Exception {
		panorama("Alps", true);
		share("Alps", false);
		// The neutral button stands for a feed answer that has no post id, and it ends in the
		// error dialog. A second activity then checks that the negative button closes the screen.
		click(feedDialog(), DialogInterface.BUTTON_NEUTRAL);
		waitForDialog(R.string.photaf_upload_error_title);

		FacebookActivity second = share("Alps", false);
		click(feedDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(second.isFinishing());
	}
}
