package com.quarirex.photaf.ui.viewer;

/**
 * The loading dialog of the activity that holds a PhotoView. Called on the main thread.
 */
public interface ILoadDialog {

	public void createLoadDialog(String message);

	public void setLoadDialogProgress(int progress);

	public void hideLoadDialog();
}
