/*
 * Drives the main menu under Robolectric, together with two pieces it uses: the slideshow drawable
 * and the settings screen. One test clicks each button and checks the intent or dialog it
 * produces. Another waits for FadeImageDrawable to fade in a saved stitched image and checks that
 * the image stays opaque afterwards. A third checks that purchase-bound preferences stay disabled
 * and reset until the matching static purchase flags are set. Those flags live in
 * SplashScreenActivity and outlive each test, so MenuRulesTest's reset runs before and after every
 * one.
 */
package com.quarirex.photaf.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.help.HelpActivity;
import com.quarirex.photaf.ui.menu.FadeImageDrawable;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.settings.Preferences;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import obg1.Photaf.R;

/** The main menu's buttons and the screens they open: help, settings, about, load and new. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Running both before and after keeps purchase flags and notifications set by earlier or later
	 * tests out of this class.
	 */
	@Before
	@After
	public void unpaid() {
		MenuRulesTest.resetPurchasesAndNotification();
	}

	@Test
	public void buttonsReachTheirScreens() {
		Application app = ApplicationProvider.getApplicationContext();
		// Storage and camera permissions are granted up front, since the last step starts a
		// capture and checks the new folder.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(menu);

		// Ads are on while nothing is bought: the go-pro banner leads to the store.
		menu.findViewById(R.id.buttonGoPro).performClick();
		Intent store = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// While nothing is bought, the go-pro banner opens a view intent aimed at the store
		// package.
		assertEquals("com.android.vending", store.getPackage());
		// Clearing the queue keeps the store intent from being read as the help screen's intent
		// next.
		shadow.clearNextStartedActivities();

		menu.findViewById(R.id.ButtonViewHelp).performClick();
		Intent help = shadow.getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The help screen is built from the intent the button started, which checks that its text
		// actually loads.
		HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertTrue(((TextView) helpScreen.findViewById(R.id.HelpText)).getText().toString().contains("Taking a panorama"));

		menu.findViewById(R.id.ButtonSettings).performClick();
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		Preferences settingsScreen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		CheckBoxPreference manual = (CheckBoxPreference) settingsScreen.findPreference(PhotafSettings.KEY_MANUAL_MODE);
		// Checking the box writes to shared preferences, which a fresh PhotafSettings reads back.
		manual.setChecked(true);
		assertTrue(new PhotafSettings(app).getManualMode());

		menu.findViewById(R.id.ButtonViewAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.AboutText)).getText().toString().contains("4.5.4"));
		// Dismissed so it is not taken as the latest dialog later on.
		about.dismiss();

		menu.findViewById(R.id.ButtonLoad).performClick();
		assertEquals(PanoramasActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		menu.findViewById(R.id.ButtonNew).performClick();
		// Idling lets the New button's posted work finish before the for-result intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals(NewPanoramaActivity.class.getName(), capture.intent.getComponent().getClassName());
		// The request code and the action extra 1 match what CaptureTestBase.start sends when it
		// imitates the menu.
		assertEquals(MainMenuActivity.activityCodeNew, capture.requestCode);
		assertEquals(1, capture.intent.getIntExtra(MainMenuActivity.actionCode, 0));
		String folder = capture.intent.getStringExtra("FileName");
		// The folder name carries the Photaf- prefix, and the folder already exists before the
		// capture screen opens.
		assertTrue(folder.startsWith("Photaf-"));
		assertTrue(PhotoStorage.folderExists(folder));
	}

	@Test
	public void slideshowImageStaysOpaqueAfterItsFade() throws Exception {
		// External storage is marked mounted so the stitched HD path can be written and found.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File hd = new File(PhotoStorage.getStitchedFilePathHd("fade"));
		hd.getParentFile().mkdirs();
		// Writes a 64 by 32 JPEG at the stitched HD path of folder "fade" for the drawable to
		// find.
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", hd);
		FadeImageDrawable fade = new FadeImageDrawable(ApplicationProvider.getApplicationContext(), 64, 32);
		AtomicInteger invalidated = new AtomicInteger();
		fade.setCallback(new Drawable.Callback() {
			public void invalidateDrawable(Drawable who) { invalidated.incrementAndGet(); }
			public void scheduleDrawable(Drawable who, Runnable what, long when) {}
			public void unscheduleDrawable(Drawable who, Runnable what) {}
		});
		fade.start();
		// The saved image is found in the background, and its fade is started.
		long end = System.currentTimeMillis() + 10000;
		// The image is looked up on a background thread and only its posted result invalidates the
		// drawable, so this polls for up to 10 seconds, idling the looper on each pass.
		while (invalidated.get() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(invalidated.get() > 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		// The first draw falls during the fade; 3 seconds of looper time then end it, and the next
		// draws come with no new image ready.
		fade.draw(canvas);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		fade.draw(canvas);
		// The fade is over; redrawn while waiting for the next image, it stays fully shown.
		fade.draw(canvas);
		// Reads the private mBitmap1 field by reflection; alpha 255 means fully opaque.
		Field current = FadeImageDrawable.class.getDeclaredField("mBitmap1");
		current.setAccessible(true);
		assertEquals(255, ((Drawable) current.get(fade)).getAlpha());
	}

	@Test
	public void purchaseBoundSettingsStayOffUntilBought() {
		Application app = ApplicationProvider.getApplicationContext();
		// Stores paid options as if set earlier: portrait and de-vignetting on, resolution mode 2.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PhotafSettings.KEY_PORTRAIT_MODE, true)
				.putBoolean(PhotafSettings.KEY_DE_VIGNETTING, true).putString(PhotafSettings.KEY_RESOLUTION_MODE, "2").commit();

		// Opening the settings screen with nothing bought disables these options and turns them
		// off again in the stored preferences.
		Preferences unpaid = Robolectric.buildActivity(Preferences.class).setup().get();
		for (String key : new String[] { PhotafSettings.KEY_PORTRAIT_MODE, PhotafSettings.KEY_DE_VIGNETTING }) {
			CheckBoxPreference pref = (CheckBoxPreference) unpaid.findPreference(key);
			assertFalse(key, pref.isEnabled());
			assertFalse(key, pref.isChecked());
		}
		ListPreference resolution = (ListPreference) unpaid.findPreference(PhotafSettings.KEY_RESOLUTION_MODE);
		assertFalse(resolution.isEnabled());
		// The resolution list is reset to 0, and PhotafSettings reads 0 back from it.
		assertEquals("0", resolution.getValue());
		PhotafSettings settings = new PhotafSettings(app);
		assertFalse(settings.getPortraitMode());
		assertEquals(0, settings.getResolutionMode());

		// HD and portrait bought: those open up, super HD and de-vignetting stay locked.
		SplashScreenActivity.mBoughtHdMode = true;
		// Flags are set before a second settings screen is built, so that screen opens with them
		// in place.
		SplashScreenActivity.mBoughtPortraitMode = true;
		Preferences paid = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference portrait = (CheckBoxPreference) paid.findPreference(PhotafSettings.KEY_PORTRAIT_MODE);
		assertTrue(portrait.isEnabled());
		portrait.setChecked(true);
		assertTrue(settings.getPortraitMode());
		assertFalse(paid.findPreference(PhotafSettings.KEY_DE_VIGNETTING).isEnabled());
		resolution = (ListPreference) paid.findPreference(PhotafSettings.KEY_RESOLUTION_MODE);
		assertTrue(resolution.isEnabled());
		// With HD bought but not super HD, the list offers only two values.
		assertEquals(2, resolution.getEntryValues().length);
		resolution.setValue("1");
		// setValue persists the choice, so PhotafSettings reads 1.
		assertEquals(1, settings.getResolutionMode());
	}
}
