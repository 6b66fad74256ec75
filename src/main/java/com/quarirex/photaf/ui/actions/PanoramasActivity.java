package com.quarirex.photaf.ui.actions;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarirex.photaf.ui.actions.load.LoadPanoramaActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivityPortrait;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.utils.PhotoStorage;

import java.text.SimpleDateFormat;
import java.util.Date;

import obg1.Photaf.R;

/**
 * The saved panoramas screen: hosts the LoadPanoramaActivity fragment and builds and prepares the
 * managed dialogs it shows through this activity.
 */
public class PanoramasActivity extends FragmentActivity
{
	static final String FRAGMENT_TAG = "panoramas";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LoadPanoramaActivity(), FRAGMENT_TAG).commitNow();
		}
	}

	private FragmentDialogInterface getDialogFragment()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		return (fragment instanceof FragmentDialogInterface) ? (FragmentDialogInterface)fragment : null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		FragmentDialogInterface fragment = getDialogFragment();
		Dialog dialog = (fragment != null) ? fragment.onCreateDialog(id) : null;
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		FragmentDialogInterface fragment = getDialogFragment();
		if (fragment != null)
		{
			fragment.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Yes of the empty-list dialog: a new panorama in an auto-named folder, as the main menu's New
	 * names it, then the capture screen in place of this one.
	 */
	public void noSavedFiles()
	{
		String name = "Photaf-" + new SimpleDateFormat("dd-MM-yy_hh-mm-ss").format(new Date());
		String folderName = name;
		for (int counter = 1; PhotoStorage.folderExists(folderName) && counter <= 20; counter++)
		{
			folderName = name + counter;
		}
		if (!PhotoStorage.canCreateFolder(folderName))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.photaf_new_error_dialog), Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent in = new Intent(this, new PhotafSettings(this).getPortraitMode() ? NewPanoramaActivityPortrait.class : NewPanoramaActivity.class);
			in.putExtra(MainMenuActivity.actionCode, MainMenuActivity.activityCodeNew);
			in.putExtra("FileName", folderName);
			startActivity(in);
		}
		finish();
	}
}
