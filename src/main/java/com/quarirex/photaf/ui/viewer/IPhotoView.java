package com.quarirex.photaf.ui.viewer;

/**
 * The view a renderer draws into. The renderer calls these from the GL thread: setGL2 from its
 * constructor before it is set on the view, the rest while it loads a panorama.
 */
public interface IPhotoView {

	public void setGL2();

	public void showProgressBar(String message);

	public void hideProgressBar();

	public void afterLoadMessage(String fileName);

	public void afterErrorLoadMessage(String fileName);
}
