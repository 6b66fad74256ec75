package com.quarirex.photaf.ui.actions;

import android.app.Dialog;

/**
 * A fragment whose managed dialogs its host activity builds and prepares: the host's
 * onCreateDialog and onPrepareDialog hand each dialog id on to it.
 */
public interface FragmentDialogInterface
{
	public Dialog onCreateDialog(int id);

	public void onPrepareDialog(int id, Dialog dialog);
}
