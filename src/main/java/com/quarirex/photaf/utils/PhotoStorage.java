/*
 * Maps a panorama's folder name to paths under the Photaf folder of external storage and manages
 * those folders: listing, creating, renaming, deleting, sharing and scanning them into the media
 * store. The path helpers all build on getRootFolder, so a result is only a path inside it when
 * the name is a single valid segment, which canCreateFolder and renameFolder check through
 * isFilenameValid. loadBitmapFromUrl fetches and decodes a remote image, reporting any failure as
 * null.
 */
package com.quarirex.photaf.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Where panoramas live: one folder per panorama under Photaf on the external storage, holding the
 * captured images by index, the stitched images and the stitch configuration.
 */
public class PhotoStorage {

	public static final String ROOT_FOLDER = "Photaf";
	public static final String STITCHED_HD = "stitched_hd.jpg";
	public static final String STITCHED = "stitched.jpg";
	public static final String CONFIG = "config.json";

	public static File getRootFolder() {
		return new File(Environment.getExternalStorageDirectory(), ROOT_FOLDER);
	}

	public static String getFolderPath(String folderName) {
		return new File(getRootFolder(), folderName).getAbsolutePath();
	}

	/** Panorama folder names, newest first. */
	public static String[] getSavedFilesList() {
		// listFiles gives null when the root is missing or unreadable, which yields an empty list.
		File[] folders = getRootFolder().listFiles();
		if (folders == null)
			return new String[0];
		// Comparing b before a sorts by modification time descending, so a folder modified at 200
		// comes before one at 100; plain files are dropped only after sorting.
		Arrays.sort(folders, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		ArrayList<String> names = new ArrayList<String>();
		for (File f : folders)
			if (f.isDirectory())
				names.add(f.getName());
		return names.toArray(new String[0]);
	}

	public static String getFilePathByIndex(String folderName, int index) {
		// Index 3 gives the folder path followed by "/3.jpg".
		return getFolderPath(folderName) + File.separator + index + ".jpg";
	}

	public static String getStitchedFilePathHd(String folderName) {
		return getFolderPath(folderName) + File.separator + STITCHED_HD;
	}

	public static String getStitchedFilePath(String folderName) {
		return getFolderPath(folderName) + File.separator + STITCHED;
	}

	public static String getStitchedConfigFilePath(String folderName) {
		return getFolderPath(folderName) + File.separator + CONFIG;
	}

	public static boolean folderExists(String folderName) {
		return new File(getRootFolder(), folderName).exists();
	}

	/** Creates the panorama's folder; true when it is there afterwards. */
	public static boolean canCreateFolder(String folderName) {
		if (!isFilenameValid(folderName))
			return false;
		File folder = new File(getRootFolder(), folderName);
		// mkdirs returns false when the folder already exists, so isDirectory lets an existing
		// folder count as success.
		return folder.mkdirs() || folder.isDirectory();
	}

	public static boolean isFilenameValid(String name) {
		// Rejects null, blank, "." and "..", and any name containing / \ : * ? " < > |, for
		// example "my:pano".
		return name != null && name.trim().length() > 0 && !name.equals(".") && !name.equals("..")
				&& !name.matches(".*[/\\\\:*?\"<>|].*");
	}

	public static boolean renameFolder(String oldName, String newName, Context context) {
		// An existing target is refused, so renameTo never lands on another panorama; oldName
		// itself is not checked.
		if (!isFilenameValid(newName) || folderExists(newName))
			return false;
		boolean renamed = new File(getRootFolder(), oldName).renameTo(new File(getRootFolder(), newName));
		// Rescans under the new name so the media store sees the moved files.
		if (renamed)
			scanFolder(newName, context);
		return renamed;
	}

	public static void deletePhotoFile(String folderName) {
		deleteRecursive(new File(getRootFolder(), folderName));
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory; listFiles gives null
	 * for a plain file, which ends the recursion.
	 */
	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		file.delete();
	}

	/** Offers the stitched image (HD when there is one) to the apps that take a JPEG. */
	public static void shareImage(Context context, String folderName) {
		// HD is preferred; when neither image exists the plain path is still shared.
		File image = new File(getStitchedFilePathHd(folderName));
		if (!image.exists())
			image = new File(getStitchedFilePath(folderName));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		// The authority is the package name plus ".fileprovider" and must match a FileProvider
		// declared for the app, or getUriForFile throws.
		share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image));
		// Lets the receiving app open the content URI.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(share, folderName));
	}

	/** Tells the media store about every file in the folder. */
	public static void scanFolder(String folderName, Context context) {
		File[] files = new File(getRootFolder(), folderName).listFiles();
		if (files == null)
			return;
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getAbsolutePath();
		MediaScannerConnection.scanFile(context, paths, null, null);
	}

	/** Downloads and decodes an image; null when it cannot be had. */
	public static Bitmap loadBitmapFromUrl(String url, BitmapFactory.Options opt) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Five seconds to connect and twenty to read; a timeout is caught below and gives
			// null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			try {
				// decodeStream also returns null for data it cannot decode; opt can carry a sample
				// size.
				return BitmapFactory.decodeStream(in, null, opt);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs whether decoding succeeded or not, releasing the connection.
			if (connection != null)
				connection.disconnect();
		}
	}
}
