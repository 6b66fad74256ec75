package com.quarirex.photaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quarirex.photaf.stubs.AppStart;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherReachesMainMenuThroughSplash() throws Exception {
		List<String> reached = new ArrayList<String>();
		Activity menu = AppStart.startFromLauncher(MainMenuActivity.class, reached::add);

		assertEquals(List.of("Reached SplashScreenActivity", "Reached MainMenuActivity"), reached);
		assertTrue(menu.getWindow().getDecorView().isShown());
		// The splash read the hardware info and stored a picture size for each resolution mode.
		assertTrue(SplashScreenActivity.sHardwareInfo.numberOfCores >= 1);
		assertTrue(new PhotafSettings(menu).getCameraResWidth(2) > 0);
	}
}
