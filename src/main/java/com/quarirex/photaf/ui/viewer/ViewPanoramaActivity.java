/*
 * Shows a stitched panorama full screen in a PhotoView, either from a local stitched folder or
 * from a web source, depending on the intent extras. onCreate builds the layout once. Each
 * onResume resumes the view and runs init, which registers a ready callback on the renderer. When
 * the renderer is ready, the callback posts work to the main handler: it reads the panorama's JSON
 * side file for angle and coverage, then loads the image. The options menu switches compass/touch
 * and HD modes, shares, restitches or quits. The class also serves as the ILoadDialog host,
 * showing a spinner through the managed-dialog calls showDialog and removeDialog.
 */
package com.quarirex.photaf.ui.viewer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;
import com.quarirex.photaf.utils.PhotoStorage;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Random;

import obg1.Photaf.R;

import org.json.JSONObject;

public class ViewPanoramaActivity extends FragmentActivity implements ILoadDialog {

	public static String FORCE_VIEW_MODE = "force_view_mode";
	private static final int MENU_TOGGLE_VIEW_MODE = 0;
	private static final int MENU_SHARE = 1;
	private static final int MENU_STITCH = 2;
	private static final int MENU_HD = 3;
	private static final int MENU_CORES = 5;
	private static final int MENU_TOGGLE_VIEW = 7;
	private static final int MENU_QUIT = 8;
	private FrameLayout mMainLayout = null;
	/**
	 * Created in onCreate and added at child index 0 of mMainLayout, so any view added later, such
	 * as the demo text, draws on top of it.
	 */
	private PhotoView mPhotoView = null;

	/**
	 * Built during field initialisation, so it is bound to the Looper of the thread constructing
	 * the activity; renderer callbacks post through it to reach that thread.
	 */
	private Handler mHandler = new Handler();

	private String mFileName = "";
	/**
	 * Defaults of 0 degrees and 360 degrees coverage stay in effect until loadFromJsonObject reads
	 * m_Angle and m_PanoramaCoverage; a failed read leaves the previous values.
	 */
	float mAngleTaken = 0f;
	float mPanoramaCoverage = 360f;
	/**
	 * The lifecycle overrides call their super method only while this still refers to the activity
	 * itself; every other call goes through it.
	 */
	public Activity mThis = this;
	public ViewPanoramaActivityMap m_ViewPanoramaActivityMap = null;
	boolean mAdmobReadyAndLoaded = false;
	Random mRandom = new Random();
	boolean m_WebView = false;
	public boolean mIsDemo = false;
	public long mElapsedTime = 0;
	String mCaption = "";

	public final int DIALOG_LOAD = 0;
	private String m_LoadMessage = "";
	ProgressDialog mProgressDialog = null;
	/**
	 * Index chosen in the cores dialog: 0 for two threads, 1 for four; reset to -1 each time the
	 * dialog opens.
	 */
	int mCoresSelectedItem = -1;

	MenuItem mMenuShare;
	MenuItem mMenuStitch;
	MenuItem mMenuFBPost;

	PhotafSettings mSetting;

	public static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Uses reflection to call Configuration.isLayoutSizeAtLeast with SCREENLAYOUT_SIZE_XLARGE.
	 * Returns false below Honeycomb or if the lookup or invocation throws.
	 */
	private boolean isTabletDevice() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// HONEYCOMB and above
			Configuration configuration = mThis.getResources().getConfiguration();
			Method method;
			try {
				method = configuration.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				boolean result = (Boolean) method.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flags are set on the window before setContentView, so the first layout
		// pass already covers the whole screen.
		final int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		mThis.getWindow().setFlags(windowFlags, windowFlags);
		if (mThis == this) super.onCreate(savedInstanceState);
		mSetting = new PhotafSettings(mThis);

		mThis.setContentView(R.layout.main);
		mMainLayout = (FrameLayout) mThis.findViewById(R.id.MainLayout);
		mPhotoView = new PhotoView(mThis, null);
		mMainLayout.addView(mPhotoView, 0);
		if (SplashScreenActivity.sShowAds) {
			final RelativeLayout adLayout = new RelativeLayout(mThis);
			adLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			try {
				MobileAds.initialize(mThis);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mThis);
		LayoutInflater inflater = (LayoutInflater) mThis.getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout lin = (LinearLayout) inflater.inflate(R.layout.about, null);
		TextView aboutText = (TextView) lin.findViewById(R.id.AboutText);
		aboutText.setText(Html.fromHtml((String) mThis.getText(R.string.photaf_about)));
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setView(lin).setCancelable(false).setTitle(mThis.getString(R.string.photaf_about_title)).setPositiveButton(mThis.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});

		// On Honeycomb and later the system bar is dimmed and the action bar keeps its title, home
		// icon, logo and custom view hidden. Navigation buttons are hidden only if compass mode is
		// already on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			mActionBar = mThis.getActionBar();
			if (mActionBar != null) {
				mActionBar.setDisplayShowCustomEnabled(false);
				mActionBar.setDisplayShowHomeEnabled(false);
				mActionBar.setDisplayShowTitleEnabled(false);
				mActionBar.setDisplayUseLogoEnabled(false);

			}
			hideICSButtons();
		}
	}

	/**
	 * Runs on every resume, so the ready callback is registered again each time. The action extra
	 * picks the source: activityCodeLoad reads a local stitched folder, activityCodeLoadFromWeb a
	 * remote name. Any other value, or no extras at all, loads nothing.
	 */
	private void init() {
		Bundle bundle = mThis.getIntent().getExtras();
		if (bundle != null) {
			int action = bundle.getInt(MainMenuActivity.actionCode, -1);
			if (action == MainMenuActivity.activityCodeLoad) {
				mFileName = bundle.getString("FileName");
				mElapsedTime = bundle.getLong("mElapsedTime");
				// A missing "mElapsedTime" extra reads as 0, so only a nonzero stitching time
				// turns on demo mode. Its text is added on the first resume only.
				boolean demoTextAdded = mIsDemo;
				mIsDemo = mElapsedTime != 0;
				if (mIsDemo && !demoTextAdded) {
					String cores = "";
					TextView textView = (TextView) mThis.getLayoutInflater().inflate(R.layout.demo_text, null);
					int numberOfThreads = mSetting.getNumberOfThreads();
					if (numberOfThreads == 2) {
						cores = " Dual Core.";
					} else if (numberOfThreads == 4) {
						cores = " Quad Core.";
					}
					// mElapsedTime is in milliseconds; 12340 with four threads shows "Total
					// Stitching time: 12.34 Seconds Quad Core.", while a thread count other than 2
					// or 4 adds no core text.
					textView.setText(String.format("Total Stitching time: %.2f Seconds" + cores, mElapsedTime / 1000.0));
					textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
					textView.setPadding(5, 5, 5, 5);
					mMainLayout.addView(textView);
				}
				mPhotoView.getPhotoRenderer().setReadyCallback(new PhotoRendererInterface.PhotoRendereReady() {
					@Override
					public void onReady() {
						if ((mFileName != null) && (!mFileName.equals(""))) {
							mHandler.post(new Runnable() {
								public void run() {
									String strConfigFileName = PhotoStorage.getStitchedConfigFilePath(mFileName);
									// This must run before the two setters below, because it is
									// what fills mAngleTaken and mPanoramaCoverage from the
									// folder's config file; loadFromFile then renders with those
									// values.
									loadFromJsonObject(strConfigFileName);
									mPhotoView.setDeltaAngle(mAngleTaken);
									mPhotoView.setPanoramaCoverage(mPanoramaCoverage);
									mPhotoView.loadFromFile(mFileName);
									mPhotoView.setDemo(mElapsedTime);
								}
							});
						}
					}
				});
			} else if (action == MainMenuActivity.activityCodeLoadFromWeb) {
				m_WebView = true;
				mCaption = bundle.getString("Caption");
				if (mCaption == null) {
					mCaption = "";
				}
				mFileName = bundle.getString("FileName");
				mPhotoView.getPhotoRenderer().setReadyCallback(new PhotoRendererInterface.PhotoRendereReady() {
					@Override
					public void onReady() {
						if ((mFileName != null) && (!mFileName.equals(""))) {
							mHandler.post(new Runnable() {
								public void run() {
									// Web panoramas carry no side file, so they always load with
									// zero delta angle and full 360-degree coverage.
									mPhotoView.setDeltaAngle(0f);
									mPhotoView.setPanoramaCoverage(360f);
									mPhotoView.loadFromWeb(mFileName);
								}
							});
						}
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		if (mThis == this) super.onResume();
		if (mPhotoView != null) {
			mPhotoView.onResume();
		}
		init();
	}

	@Override
	protected void onPause() {
		if (mThis == this) super.onPause();
		if (mPhotoView != null) {
			mPhotoView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		if (mThis == this) super.onDestroy();
		if (mPhotoView != null) {
			mPhotoView.finish();
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onBackPressed() {
		mThis.finish();
	}

	/**
	 * The message is stored first because onCreateDialog reads m_LoadMessage when it builds the
	 * dialog. The methods are synchronized on the activity, so callers serialize their updates to
	 * the message and dialog fields.
	 */
	public synchronized void createLoadDialog(String strMessage) {
		m_LoadMessage = strMessage;
		mThis.showDialog(DIALOG_LOAD);
	}

	public synchronized void setLoadDialogProgress(int progress) {
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(progress);
		}
	}

	/**
	 * removeDialog discards the managed dialog, so the next createLoadDialog builds a fresh one
	 * through onCreateDialog with the new message instead of reusing the cached one.
	 */
	public synchronized void hideLoadDialog() {
		mThis.removeDialog(DIALOG_LOAD);
		hideICSButtons();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideICSButtons() {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || (mPhotoView == null) || (!mPhotoView.isCompassMode())) {
			return;
		}
		mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog only when no cached dialog exists for DIALOG_LOAD. The dialog
		// cannot be cancelled, so it stays up until hideLoadDialog removes it.
		if (id == DIALOG_LOAD) {
			mProgressDialog = new ProgressDialog(mThis);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(m_LoadMessage);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		}
		return super.onCreateDialog(id);
	}
	ActionBar mActionBar;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(0, MENU_TOGGLE_VIEW_MODE, 0, mThis.getString(R.string.photaf_menu_toggle_compass));
		if (mPhotoView != null && mPhotoView.isCompassMode()) {
			mi.setIcon(android.R.drawable.ic_menu_rotate);
			mi.setTitle(mThis.getString(R.string.photaf_menu_toggle_touch));
		} else {
			mi.setIcon(android.R.drawable.ic_menu_compass);
			mi.setTitle(mThis.getString(R.string.photaf_menu_toggle_compass));
		}

		mMenuShare = menu.add(0, MENU_SHARE, 1, mThis.getString(R.string.photaf_menu_share));
		mMenuShare.setIcon(android.R.drawable.ic_menu_share);

		mMenuStitch = menu.add(0, MENU_STITCH, 2, mThis.getString(R.string.photaf_menu_stitch));
		mMenuStitch.setIcon(android.R.drawable.ic_menu_gallery);

		mi = menu.add(0, MENU_HD, 3, mThis.getString(R.string.photaf_menu_hd));
		mi.setIcon(android.R.drawable.ic_menu_slideshow);

		if (mPhotoView != null && (!mPhotoView.isHdMode())) {
			mi.setIcon(android.R.drawable.ic_menu_slideshow);
			mi.setTitle(mThis.getString(R.string.photaf_menu_hd));
		} else {
			mi.setIcon(android.R.drawable.ic_menu_crop);
			mi.setTitle(mThis.getString(R.string.photaf_menu_normal));
		}

		menu.add(0, MENU_QUIT, 8, mThis.getString(R.string.photaf_menu_quit)).setIcon(android.R.drawable.ic_menu_revert);
		if (m_WebView) {
			mMenuShare.setEnabled(false);
			mMenuStitch.setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent newActivity;
		switch (item.getItemId()) {
			case MENU_TOGGLE_VIEW_MODE:
				if (mPhotoView != null) {
					// The view's mode is flipped and the item relabelled to offer the opposite
					// mode; navigation buttons are hidden only when entering compass mode.
					if (!mPhotoView.isCompassMode()) {
						item.setIcon(android.R.drawable.ic_menu_rotate);
						item.setTitle(mThis.getString(R.string.photaf_menu_toggle_touch));
						mPhotoView.setCompassMode(true);
						hideICSButtons();
					} else {
						item.setIcon(android.R.drawable.ic_menu_compass);
						item.setTitle(mThis.getString(R.string.photaf_menu_toggle_compass));
						mPhotoView.setCompassMode(false);
					}
				}
				return true;
			case MENU_CORES:
				AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
				builder.setTitle("Choose:");
				{
					// The stored thread count is mapped to a preselected row: 2 becomes 0, 4
					// becomes 1, and any other count leaves nothing checked.
					int numberOfThreads = mSetting.getNumberOfThreads();
					int checked = -1;
					if (numberOfThreads == 2) {
						checked = 0;
					} else if (numberOfThreads == 4) {
						checked = 1;
					}
					String options[] = new String[] {"Dual Core", "Quad Core"};
					mCoresSelectedItem = -1;
					builder.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCoresSelectedItem = which;
						}
					});
				}
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a chosen index of 0 saves two threads; any other index saves four.
						if (mCoresSelectedItem == 0) {
							mSetting.setNumberOfThreads(2);
						} else {
							mSetting.setNumberOfThreads(4);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			case MENU_SHARE:
				PhotoStorage.shareImage(mThis, mFileName);
				return true;
			case MENU_HD:
				// The item is relabelled from the view's mode after the toggle, so its text offers
				// the mode you would switch to next.
				toggleHd();
				if (mPhotoView != null && (!mPhotoView.isHdMode())) {
					item.setIcon(android.R.drawable.ic_menu_slideshow);
					item.setTitle(mThis.getString(R.string.photaf_menu_hd));
				} else {
					item.setIcon(android.R.drawable.ic_menu_crop);
					item.setTitle(mThis.getString(R.string.photaf_menu_normal));
				}
				return true;
			case MENU_STITCH:
				restitch();
				return true;
			case MENU_QUIT:
				mThis.finish();
				return true;
			case MENU_TOGGLE_VIEW:
				// Starts a new instance of this same class with the source, file name and, for
				// web, the caption, then finishes this one. mElapsedTime is not passed, so the new
				// instance never enters demo mode.
				newActivity = new Intent(mThis, mThis.getClass());
				Bundle b = new Bundle();
				if (m_WebView) {
					b.putInt(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoadFromWeb);
					b.putString("Caption", mCaption);
				} else {
					b.putInt(MainMenuActivity.actionCode, MainMenuActivity.activityCodeLoad);
				}
				b.putString("FileName", mFileName);
				newActivity.putExtras(b);
				mThis.startActivity(newActivity);
				mThis.finish();
				return true;


		}
		return false;
	}

	/**
	 * Reads the whole file and joins its lines with no separators before parsing. m_Angle and
	 * m_PanoramaCoverage are required: if coverage is missing, the angle is already updated when
	 * the outer catch logs the error. A missing file or malformed JSON is also logged, and both
	 * fields keep their values.
	 */
	private void loadFromJsonObject(String strConfigFileName) {
		try {
			JSONObject value = null;
			String result = "";
			File fileMetaData = new File(strConfigFileName);
			FileReader fReader = new FileReader(fileMetaData);
			BufferedReader reader = new BufferedReader(fReader);
			String currentLine = reader.readLine();
			while (currentLine != null) {
				result += currentLine;
				currentLine = reader.readLine();
			}
			reader.close();
			value = new JSONObject(result);
			mAngleTaken = (float) value.getDouble("m_Angle");
			mPanoramaCoverage = (float) value.getDouble("m_PanoramaCoverage");
			// Latitude and longitude are optional: if either is absent, the map helper, when set,
			// is told there is no geo point.
			try {
				double latitude = value.getDouble("m_Latitude");
				double longitude = value.getDouble("m_Longitude");
				if (m_ViewPanoramaActivityMap != null) m_ViewPanoramaActivityMap.setGeoPoint(latitude, longitude);
			} catch (Exception e) {
				if (m_ViewPanoramaActivityMap != null) m_ViewPanoramaActivityMap.noGeoPoint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After switching quality, the image is reloaded from the same source it came from. Any
	 * exception here finishes the activity.
	 */
	private void toggleHd() {
		try {
			mPhotoView.toggleHd();
			if (m_WebView) {
				mPhotoView.loadFromWeb(mFileName);
			} else {
				mPhotoView.loadFromFile(mFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private void restitch() {
		// Take me to the stitcher
		System.gc();
		Intent newActivity = new Intent(mThis, StitchPanoramaActivity.class);
		// Take all the images from the filesystem and pass them to the stitcher
		Bundle b = new Bundle();
		// Find the index of the first missing bitmap (or 16 if all are present)
		int nBitmapCount = 0;
		// Each index is recorded before its file is checked, so the count is the number of
		// consecutive images from index 0. With images 0 to 4 present and 5 missing, the loop
		// stops at n = 5 and passes 5 on; with all 16 present it ends at n = 16. When index 0 is
		// missing the count is 0 and the stitcher is not started.
		for (int n = 0; n <= 16; n++) {
			String filePath = PhotoStorage.getFilePathByIndex(mFileName, n);
			File bitmapFile = new File(filePath);
			nBitmapCount = n;
			if (!bitmapFile.exists()) {
				break;
			}
		}
		if (nBitmapCount > 0) {
			// The count of consecutive images goes in as m_CurrentBitmapIndex. The stitcher also
			// receives the folder, the coverage and angle from the side file, and a restitch flag.
			b.putInt("m_CurrentBitmapIndex", nBitmapCount);
			b.putString("m_FolderName", mFileName);
			b.putFloat("m_PanoramaCoverage", mPanoramaCoverage);
			b.putFloat("m_Angle", mAngleTaken);
			b.putBoolean("restitch", true);
			newActivity.putExtras(b);
			mThis.startActivity(newActivity);
			// Release resources
			mThis.finish();
		}
	}

}
