package com.quarirex.photaf.stitching;

/**
 * One stitching job as StitchingService queues it: the folder, its image count, where the
 * panorama points and what it covers, its geotag, and for a background session the step it
 * is at. The capture screen fills it while taking pictures; StitchPanoramaActivity fills it
 * from its intent extras.
 */
public class StitchConfiguration {

	/**
	 * Steps of a background session: START opens it, ADD hands over one image (mFileName),
	 * FINISH writes the panorama, CANCEL drops it.
	 */
	public enum BackgroundState {
		BG_START, BG_ADD, BG_FINISH, BG_CANCEL
	}

	// Number of images in the folder, taken as indices 0 to m_CurrentBitmapIndex - 1
	public int m_CurrentBitmapIndex = 0;
	public String m_FolderName = "";
	// Degrees of the full turn that the images cover
	public float m_PanoramaCoverage = 360;
	// Heading of the first image in degrees
	public float m_Angle = 0;
	public boolean m_HasGps = false;
	public double m_Latitude = 0;
	public double m_Longitude = 0;
	public boolean m_IsStitched = false;
	// Notification id the service gave the job
	public int m_Id = 0;

	public boolean m_BackgroundJob = false;
	public BackgroundState mState = BackgroundState.BG_START;
	// Image path of a BG_ADD step
	public String mFileName = "";
}
