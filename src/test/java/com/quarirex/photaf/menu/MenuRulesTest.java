/*
 * Checks the start-up and main menu rules that hang on static state in SplashScreenActivity. These
 * are which purchase turns ads off, how a server notification's JSON is parsed, and when the menu
 * shows the notification, rate and ad dialogs. Notifications come from a local GalleryServer that
 * serves a temporary file. Dialogs are counted by their text from Robolectric's list of shown
 * dialogs. A Random that always returns 0 replaces the menu's own, so chance-driven dialogs appear
 * on every capture return. resetPurchasesAndNotification also serves MainMenuTest.
 */
package com.quarirex.photaf.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.quarirex.photaf.billing.util.IabHelper;
import com.quarirex.photaf.stubs.AppStart;
import com.quarirex.photaf.stubs.GalleryServer;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.OnlineNotifications;
import com.quarirex.photaf.utils.OnlineNotifications.OnlineNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

import obg1.Photaf.R;

/** The start's and the main menu's rules: purchases and ads, server notifications, the dialogs after a capture. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

	/**
	 * Holds the server's root and the notification files, and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** Nothing bought, no notification: the state of a fresh start. */
	static void resetPurchasesAndNotification() {
		// Clears the purchases the billing helper reports, then resets the flags derived from them
		// to the fresh-start values.
		IabHelper.setTestPurchases();
		SplashScreenActivity.mBoughtHdMode = SplashScreenActivity.mBoughtSuperHdMode = false;
		SplashScreenActivity.mBoughtPortraitMode = SplashScreenActivity.mBoughtExposure = false;
		SplashScreenActivity.mBoughtDeVignetting = false;
		// Ads are on while nothing is bought.
		SplashScreenActivity.sShowAds = true;
		SplashScreenActivity.sBoughtSomething = false;
		SplashScreenActivity.sOnlineNotification = null;
	}

	@Before
	@After
	public void unpaid() {
		resetPurchasesAndNotification();
	}

	@Test
	public void purchasedItemTurnsAdsOff() throws Exception {
		// Only the exposure item is reported as bought, so the other flags must stay false.
		IabHelper.setTestPurchases("unlock_exposure_adjustment");
		Activity menu = AppStart.startFromLauncher(MainMenuActivity.class, s -> {});
		assertTrue(SplashScreenActivity.mBoughtExposure);
		assertFalse(SplashScreenActivity.mBoughtHdMode);
		assertFalse(SplashScreenActivity.sShowAds);
		assertTrue(SplashScreenActivity.sBoughtSomething);
		// No go-pro banner: the slideshow keeps its place.
		assertNull(menu.findViewById(R.id.buttonGoPro));
		assertNotNull(menu.findViewById(R.id.FadeImageView));
	}

	private OnlineNotification fetch(GalleryServer server, String json) throws Exception {
		// Each call writes a new file and points the server at it, then fetches through the app's
		// client, which uses the stored server address.
		File file = mTmp.newFile();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		server.setNotificationFile(file);
		return OnlineNotifications.getNotification(ApplicationProvider.getApplicationContext());
	}

	@Test
	public void notificationParsing() throws Exception {
		GalleryServer server = GalleryServer.start(mTmp.newFolder());
		// The address is stored before any fetch, since OnlineNotifications reads it from
		// settings.
		new PhotafSettings(ApplicationProvider.getApplicationContext()).setServerAddress(server.getBaseAddress());
		// base holds the five main dialog keys, and ad the five ad dialog keys.
		String base = "\"dialogId\":4,\"dialogTitle\":\"T\",\"dialogMsg\":\"M\",\"dialogOk\":\"O\",\"dialogCancel\":\"C\"";
		String ad = "\"dialogIdAd\":8,\"dialogTitleAd\":\"TA\",\"dialogMsgAd\":\"MA\",\"dialogOkAd\":\"OA\",\"dialogCancelAd\":\"CA\"";
		try {
			OnlineNotification n = fetch(server, "{" + base + ",\"url\":\"http://x\"," + ad + ",\"urlAd\":\"http://y\"}");
			assertEquals(4, n.dialogId);
			assertEquals("T", n.dialogTitle);
			assertEquals("http://x", n.url);
			// This JSON has no usage flag, which reads as 1.
			assertEquals(1, n.usePontiflex);
			assertEquals(8, n.dialogIdAd);
			assertEquals("MA", n.dialogMsgAd);
			assertEquals("http://y", n.urlAd);

			// One ad key missing: the notification stands, without its ad part.
			n = fetch(server, "{" + base + ",\"url\":\"http://x\"," + ad + "}");
			assertEquals(4, n.dialogId);
			// Without urlAd the ad part is dropped: its id is -1 and its title null.
			assertEquals(-1, n.dialogIdAd);
			assertNull(n.dialogTitleAd);

			// Six keys, but url among them missing: no notification.
			assertNull(fetch(server, "{" + base + ",\"usePontiflex\":0}"));
			// No dialog id above 0, or an empty answer: no notification.
			assertNull(fetch(server, "{" + base.replace(":4", ":0") + ",\"url\":\"\"}"));
			// An empty object gives no notification.
			assertNull(fetch(server, "{}"));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}

	/**
	 * Collects the text of every TextView under the view, depth first and one per line; other
	 * views add only their children's text.
	 */
	static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(text(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** Dialogs shown so far whose text holds textPart; a managed dialog is shown twice, counted once. */
	private static int shown(String textPart) {
		// Identity set: one dialog shown twice counts once, and two distinct dialogs with equal
		// contents both count.
		Set<Dialog> dialogs = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
		// Every string contains "", so shown("") counts all dialogs shown so far.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (text(d.getWindow().getDecorView()).contains(textPart))
				dialogs.add(d);
		return dialogs.size();
	}

	/**
	 * Builds a notification by hand; an idAd of 0 or less leaves the ad fields at their defaults.
	 */
	private static OnlineNotification notification(int id, String url, int idAd) {
		OnlineNotification n = new OnlineNotification();
		n.dialogId = id;
		n.dialogTitle = "News " + id;
		n.dialogMsg = "Message " + id;
		n.dialogOk = "Open";
		n.dialogCancel = "Later";
		n.url = url;
		if (idAd > 0) {
			n.dialogIdAd = idAd;
			n.dialogTitleAd = "Offer " + idAd;
			n.dialogMsgAd = "Ad message " + idAd;
			n.dialogOkAd = "Get it";
			n.dialogCancelAd = "Skip";
			n.urlAd = "http://offer";
		}
		return n;
	}

	private static MainMenuActivity openMenu() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Idling lets dialogs posted during start-up appear before the test counts them.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void firstRunDialogOncePerId() {
		// An empty url still counts as complete, so dialog 5 is shown.
		SplashScreenActivity.sOnlineNotification = notification(5, "", 0);
		openMenu();
		assertEquals(1, shown("Message 5"));
		// A second menu does not show id 5 again once it has been shown.
		openMenu();
		assertEquals(1, shown("Message 5"));

		// An incomplete notification is used up without showing.
		SplashScreenActivity.sOnlineNotification = notification(6, null, 0);
		openMenu();
		assertEquals(0, shown("Message 6"));
		// Id 6 is stored as the last dialog even though nothing was shown.
		assertEquals(6, new PhotafSettings(ApplicationProvider.getApplicationContext()).getLastDialogId());

		SplashScreenActivity.sOnlineNotification = notification(7, "http://news", 0);
		openMenu();
		assertEquals(1, shown("Message 7"));
	}

	/** A capture returns to the menu: New is clicked, and the capture screen's result comes back. */
	private static void captureReturns(MainMenuActivity menu) {
		menu.findViewById(R.id.ButtonNew).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadow = shadowOf(menu);
		// The capture is answered as cancelled with no data, as if the capture screen had closed.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The menu's chances all come out as 0: the rate dialog and the interstitial are never left to luck. */
	private static MainMenuActivity openMenuWithZeroChances() throws Exception {
		Application app = ApplicationProvider.getApplicationContext();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		MainMenuActivity menu = openMenu();
		// mRandom is replaced by reflection after the menu opens, so only later draws use it.
		java.lang.reflect.Field random = MainMenuActivity.class.getDeclaredField("mRandom");
		random.setAccessible(true);
		random.set(menu, new Random() {
			@Override
			public int nextInt(int bound) {
				// Every draw returns 0, whatever the bound.
				return 0;
			}
		});
		return menu;
	}

	@Test
	public void rateDialogOnlyOnce() throws Exception {
		// Ads off, so only the rate dialog can follow a capture.
		SplashScreenActivity.sShowAds = false;
		MainMenuActivity menu = openMenuWithZeroChances();
		String rate = menu.getString(R.string.photaf_dialog_rate);
		captureReturns(menu);
		assertEquals(1, shown(rate));
		// Asking sets the stored flag that later menus read.
		assertTrue(new PhotafSettings(menu).getAskedRate());
		// A second return on the same menu asks nothing more.
		captureReturns(menu);
		// A new menu, as after a restart: still asked only once.
		menu = openMenuWithZeroChances();
		captureReturns(menu);
		assertEquals(1, shown(rate));
		// Across both menus exactly one dialog was shown in all, the rate dialog.
		assertEquals(1, shown(""));
	}

	@Test
	public void adDialogOncePerIdElseInterstitial() throws Exception {
		// The rate question counts as asked, so it does not compete with the ad dialog.
		new PhotafSettings(ApplicationProvider.getApplicationContext()).setAskedRate(true);
		SplashScreenActivity.sOnlineNotification = notification(3, "", 9);
		MainMenuActivity menu = openMenuWithZeroChances();
		// Baseline after opening, which includes any dialog notification 3 shows at start.
		int dialogs = shown("");
		captureReturns(menu);
		assertEquals(1, shown("Ad message 9"));

		// The ad dialog's id is used up: an interstitial instead, which reloads once closed.
		for (int i = 1; i <= 2; i++) {
			captureReturns(menu);
			assertEquals(1, shown("Ad message 9"));
			// Each later return adds one interstitial, while the ad dialog stays at one.
			assertEquals(i, shown("Interstitial ad"));
			Dialog ad = ShadowDialog.getLatestDialog();
			assertTrue(ad.isShowing());
			// Dismissing and idling lets the interstitial reload, so the next return can show it
			// again.
			ad.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Over the baseline, one ad dialog and two interstitials were shown.
		assertEquals(dialogs + 3, shown(""));
	}
}
