package com.quarirex.photaf.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;


import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.utils.PhotoStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * Starts the app in Robolectric the way the home screen does: the launcher intent, then every
 * activity that the app itself starts, until the main menu is resumed. The gallery and notification
 * server is the local stand-in. Run it with the README's start command; it prints each activity it
 * reaches and the main menu's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Follows the app from its launcher intent until an activity of the given class is resumed. */
	public static Activity startFromLauncher(Class<? extends Activity> until, Consumer<String> log) throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The device's shared storage, where panoramas are kept, is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GalleryServer server = GalleryServer.start(PhotoStorage.getRootFolder().getParentFile());
		new PhotafSettings(context).setServerAddress(server.getBaseAddress());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		Intent intent = new Intent(launcher).setClassName(context, info.activityInfo.name);
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
				Activity activity = controller.get();
				log.accept("Reached " + type.getSimpleName());
				if (type == until)
					return activity;
				intent = null;
				while (intent == null) {
					if (System.currentTimeMillis() > deadline)
						throw new AssertionError("No activity started after " + type.getSimpleName());
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(10);
					intent = shadowOf(activity).getNextStartedActivity();
				}
				if (activity.isFinishing())
					controller.pause().stop().destroy();
			}
		} finally {
			server.stop();
		}
	}

	static void listButtons(View view, Consumer<String> log) {
		if (view instanceof ImageButton)
			log.accept("  button " + view.getResources().getResourceEntryName(view.getId()));
		else if (view instanceof Button)
			log.accept("  button " + ((Button) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				listButtons(((ViewGroup) view).getChildAt(i), log);
	}

	@Test
	public void start() throws Exception {
		Activity menu = startFromLauncher(com.quarirex.photaf.ui.menu.MainMenuActivity.class, System.out::println);
		System.out.println("Main menu buttons:");
		listButtons(menu.getWindow().getDecorView(), System.out::println);
	}
}
