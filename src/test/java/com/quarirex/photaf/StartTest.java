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
		// The splash read this machine's memory from the native stitcher (256 MB is the default) and
		// stored the camera's best picture size for the super HD mode (640x480 is the default).
		assertTrue(SplashScreenActivity.sHardwareInfo.totalMemory > 256);
		PhotafSettings settings = new PhotafSettings(menu);
		assertEquals(1600, settings.getCameraResWidth(2));
		assertEquals(1200, settings.getCameraResHeight(2));
	}
}
