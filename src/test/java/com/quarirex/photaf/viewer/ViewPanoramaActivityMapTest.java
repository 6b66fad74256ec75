/*
 * Checks the map variant of the viewer. A panorama whose config JSON carries latitude and
 * longitude enables the map menu item; selecting it shows the map layout with the coordinates, and
 * the hide button closes it again. A panorama without coordinates leaves the item disabled.
 * Folders, the activity start with action 2 and the menu all come from the viewer test's shared
 * helpers.
 */
package com.quarirex.photaf.viewer;

import static com.quarirex.photaf.viewer.ViewPanoramaActivityTest.awaitFrames;
import static com.quarirex.photaf.viewer.ViewPanoramaActivityTest.config;
import static com.quarirex.photaf.viewer.ViewPanoramaActivityTest.makeFolder;
import static com.quarirex.photaf.viewer.ViewPanoramaActivityTest.menu;
import static com.quarirex.photaf.viewer.ViewPanoramaActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quarirex.photaf.ui.viewer.ViewPanoramaActivityMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import obg1.Photaf.R;

@RunWith(RobolectricTestRunner.class)
public class ViewPanoramaActivityMapTest {

	@Before
	public void mountStorage() {
		// Reports external storage as mounted before each test, as the viewer tests do before
		// writing PhotoStorage folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void geotaggedPanoramaShowsItsPointOnTheMap() throws Exception {
		// The extra text is appended inside the JSON object. An HD width of 0 leaves out the HD
		// image, so only an 800-wide normal image is written.
		makeFolder("geo", config(0, 360, ",\"m_Latitude\":48.8584,\"m_Longitude\":2.2945"), 0, 800);
		ViewPanoramaActivityMap activity = start(ViewPanoramaActivityMap.class, 2, "geo", 0);
		RoboMenu menu = menu(activity);
		awaitFrames(2);

		MenuItem map = menu.findItem(ViewPanoramaActivityMap.MENU_MAP);
		assertTrue(map.isEnabled());
		View mapLayout = activity.findViewById(R.id.map_layout);
		assertEquals(View.INVISIBLE, mapLayout.getVisibility());
		// Calls the handler directly, as a tap on the menu item would.
		activity.onOptionsItemSelected(map);
		assertEquals(View.VISIBLE, mapLayout.getVisibility());
		// Here the map view is a TextView showing both coordinates to six decimals, separated by a
		// comma.
		assertEquals("48.858400, 2.294500", ((TextView) activity.findViewById(R.id.map)).getText().toString());
		activity.findViewById(R.id.buttonHideMap).performClick();
		assertEquals(View.INVISIBLE, mapLayout.getVisibility());
	}

	@Test
	public void panoramaWithoutGpsLeavesTheMapOff() throws Exception {
		// An empty extra gives a config with angle and coverage only, so there are no coordinates.
		makeFolder("nogps", config(0, 360, ""), 0, 800);
		ViewPanoramaActivityMap activity = start(ViewPanoramaActivityMap.class, 2, "nogps", 0);
		awaitFrames(2);
		assertFalse(menu(activity).findItem(ViewPanoramaActivityMap.MENU_MAP).isEnabled());
	}
}
