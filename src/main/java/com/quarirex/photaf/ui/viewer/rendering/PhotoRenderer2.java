/*
 * Shows a panorama as texture tiles on one full-screen quad with OpenGL ES 2.0, turning it by
 * changing a yaw angle. The yaw comes from touch drags, fling animation, timed demo rotation, or
 * the orientation sensor in compass mode. Each frame, setViewParameters wraps the yaw, picks the
 * tile whose angular span contains it, binds that tile and writes a horizontal texture offset into
 * mUVParameters, which onDrawFrame uploads before drawing. load and loadWeb decode a bitmap,
 * downsample it and hand it to PanoTileTextureFactory, optionally caching the result through a
 * weak reference. onSurfaceCreated must build the shader program before any draw, onSurfaceChanged
 * supplies the view size and aspect ratio that loading uses, and mIsReady gates all drawing.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.IPhotoView;
import com.quarirex.photaf.ui.viewer.OrientationSensorFilter;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.ui.viewer.rendering.opengl2.PanoTileTexture;
import com.quarirex.photaf.ui.viewer.rendering.opengl2.PanoTileTextureFactory;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import obg1.Photaf.R;

public class PhotoRenderer2 implements PhotoRendererInterface {

	private static final String TAG = "PhotoRenderer2";

	@SuppressWarnings("unused")
	private static final boolean DEBUG_PRINT = false;

	@SuppressWarnings("unused")
	private static final boolean DEBUG_GL = false;

	public static final int GROW = 0;
	public static final int SHRINK = 1;
	public static final float ZOOM = 0.1f;

	private int mTileWidth = 2048;
	private int mPanoWidth = 2048;
	private int mPanoHeight = 256;
	private int mNumTiles = -1;
	/**
	 * -1 means no tile is chosen yet, so the next setViewParameters scans all tiles instead of
	 * only the neighbours.
	 */
	protected int mCurrTile = -1;

	private PanoTileTexture[] mTiles = null;

	private Context mContext = null;
	private IPhotoView mPhotoView = null;

	private OrientationSensorFilter mOrientation = null;

	protected static final float ZERO_FLOAT = 0.0f;
	protected static final float ONE_FLOAT = 1.0f;
	protected static final int FLOAT_SIZE_BYTES = 4;
	protected static final int VERTEX_DATA_STRIDE_BYTES = 3 * FLOAT_SIZE_BYTES;

	private float mDeltaAngle = 0;
	/**
	 * Degrees the panorama spans; below 360, onMove speeds up horizontal drags so one screen width
	 * still crosses the whole image.
	 */
	private float mPanoramaCoverage = 360;
	/**
	 * Degrees; may be negative or above 360 because it is wrapped only for tile lookup and by the
	 * modulo in onMove.
	 */
	public float mYaw = 120;

	public final float mDefaultYaw = 30;

	private float mPreviousYaw = 0;

	public float mPitch = 0;
	public float mRoll = 0;

	private boolean mIsReady = false;

	/**
	 * glGetAttribLocation and glGetUniformLocation return -1 for a missing name, while 0 is never
	 * a valid shader or program object.
	 */
	protected static final int GLES_NOT_A_HANDLE = -1;
	protected static final int GLES_NOT_VALID = 0;

	public static final float MIN_SCALE = 0.5f;
	public static final float MAX_SCALE = 5.0f;

	/**
	 * Degrees per pixel of drag before dividing by the zoom scale; a 100 px drag at scale 1.2
	 * turns 100 * 0.1 / 1.2 = 8.33 degrees.
	 */
	private final float mTouchFactor = 0.1f;
	private boolean mCompassMode = false;
	private boolean mHdMode = false;

	protected static final int DOWNSAMPLING_HEAP_MEMORY_THRESHOLD = 128;

	/**
	 * Four x,y,z vertices in clip space, ordered bottom-left, bottom-right, top-left, top-right,
	 * so a four-vertex triangle strip covers the viewport.
	 */
	protected final float[] mVerticesData = { -1.0f, -1.0f, 0, 1.0f, -1.0f, 0,
			-1.0f, 1.0f, 0, 1.0f, 1.0f, 0 };

	/**
	 * Indices 0 and 1 hold the factory's ratios, index 2 the U offset inside the current tile;
	 * uploaded as one vec3 every frame.
	 */
	protected float[] mUVParameters = new float[3];

	protected float mAspectRatio = 1.0f;

	protected FloatBuffer mVertices = null;

	protected int mProgram = GLES_NOT_VALID;
	protected int muOrigRatioHandle = GLES_NOT_A_HANDLE;
	protected int muPanoTexHandle = GLES_NOT_A_HANDLE;
	protected int muUVOffsetHandle = GLES_NOT_A_HANDLE;
	protected int muUVParametersHandle = GLES_NOT_A_HANDLE;
	protected int maPosHandle = GLES_NOT_A_HANDLE;

	/**
	 * Starts the orientation filter at once, and finish stops it; the vertex buffer needs no GL
	 * context, so it is built here.
	 */
	public PhotoRenderer2(Context context, IPhotoView view, boolean isHdMode) {
		view.setGL2();
		mOrientationUtil = new OrientationUtil(context);
		this.mHdMode = isHdMode;
		mContext = context;
		mPhotoView = view;
		mOrientation = new OrientationSensorFilter(context);
		mOrientation.start();

		initVertexMemory();

	}

	/**
	 * glVertexAttribPointer needs a direct, native-order buffer for client-side vertex data: 12
	 * floats * 4 bytes = 48 bytes.
	 */
	public void initVertexMemory() {
		mVertices = ByteBuffer.allocateDirect(mVerticesData.length * FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		mVertices.put(mVerticesData).position(0);

	}

	/**
	 * Timestamp for demo rotation; setDemo resets it so the first demo frame does not add the
	 * whole time since construction.
	 */
	long mLastTime = System.nanoTime();

	/**
	 * Must run on the thread with a current GL context, as onSurfaceCreated does. A failed compile
	 * deletes that shader and a failed link deletes the program before throwing, so the caller
	 * gets the info log in the exception.
	 */
	public void initShaderProgram() {
		int[] iVal = new int[1];
		int hVertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		checkGlError("glCreateShader vertex");
		if (hVertexShader == GLES_NOT_VALID) {
			throw new RuntimeException("ERROR: Could not create vertex shader");
		}

		GLES20.glShaderSource(hVertexShader, GLES2ShaderUtil.readShaderSource(mContext,
				"photo_renderer.vert"));
		checkGlError("glShaderSource vertex");
		GLES20.glCompileShader(hVertexShader);
		checkGlError("glCompileShader vertex");
		GLES20.glGetShaderiv(hVertexShader, GLES20.GL_COMPILE_STATUS, iVal, 0);
		checkGlError("glGetShaderiv vertex");

		if (iVal[0] == GLES_NOT_VALID) {
			String sInfoLog = GLES20.glGetShaderInfoLog(hVertexShader);
			checkGlError("glGetShaderInfoLog vertex");
			GLES20.glDeleteShader(hVertexShader);
			checkGlError("glDeleteShader vertex");
			throw new RuntimeException("ERROR: Could not compile vertex shader:\n" + sInfoLog);
		}

		int hFragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		checkGlError("glCreateShader fragment");
		if (hFragmentShader == GLES_NOT_VALID) {
			throw new RuntimeException("ERROR: Could not create fragment shader");
		}

		GLES20.glShaderSource(hFragmentShader, GLES2ShaderUtil.readShaderSource(mContext,
				"photo_renderer.frag"));
		checkGlError("glShaderSource fragment");
		GLES20.glCompileShader(hFragmentShader);
		checkGlError("glCompileShader fragment");
		GLES20.glGetShaderiv(hFragmentShader, GLES20.GL_COMPILE_STATUS, iVal, 0);
		checkGlError("glGetShaderiv fragment");

		if (iVal[0] == GLES_NOT_VALID) {
			String sInfoLog = GLES20.glGetShaderInfoLog(hFragmentShader);
			checkGlError("glGetShaderInfoLog fragment");
			GLES20.glDeleteShader(hFragmentShader);
			checkGlError("glDeleteShader fragment");
			throw new RuntimeException("ERROR: Could not compile fragment shader:\n" + sInfoLog);
		}

		mProgram = GLES20.glCreateProgram();
		checkGlError("glCreateProgram");
		if (mProgram == GLES_NOT_VALID) {
			throw new RuntimeException("ERROR: Could not create program");
		}

		GLES20.glAttachShader(mProgram, hVertexShader);
		checkGlError("glAttachShader vertex");
		GLES20.glAttachShader(mProgram, hFragmentShader);
		checkGlError("glAttachShader fragment");
		GLES20.glLinkProgram(mProgram);
		checkGlError("glLinkProgram");
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, iVal, 0);
		checkGlError("glGetProgramiv");

		// Link status is compared to GL_TRUE, while the compile checks above compare to 0.
		if (iVal[0] != GLES20.GL_TRUE) {
			String sInfoLog = GLES20.glGetProgramInfoLog(mProgram);
			checkGlError("glGetProgramInfoLog");
			GLES20.glDeleteProgram(mProgram);
			checkGlError("glDeleteProgram");
			throw new RuntimeException("ERROR: Could not link program\n" + sInfoLog);
		}

		// The program stays bound; onDrawFrame never binds it again and relies on this.
		GLES20.glUseProgram(mProgram);
		checkGlError("glUseProgram");

		maPosHandle = GLES20.glGetAttribLocation(mProgram, "aPos");
		checkGlError("glGetAttribLocation aPos");
		if (maPosHandle == GLES_NOT_A_HANDLE) {
			throw new RuntimeException("Could not get attrib location for aPos");
		}

		muPanoTexHandle = GLES20.glGetUniformLocation(mProgram, "uPanoTex");
		checkGlError("glGetUniformLocation uPanoTex");
		if (muPanoTexHandle == GLES_NOT_A_HANDLE) {
			throw new RuntimeException("Could not get attrib location for uPanoTex");
		}

		muUVParametersHandle = GLES20.glGetUniformLocation(mProgram, "uUVParameters");
		checkGlError("glGetUniformLocation uUVParameters");
		if (muUVParametersHandle == GLES_NOT_A_HANDLE) {
			throw new RuntimeException("Could not get attrib location for uUVParameters");
		}
	}

	/**
	 * Clearing mIsReady first keeps onDrawFrame from touching the released vertex buffer and
	 * tiles.
	 */
	@Override
	public void finish() {
		try {
			mIsReady = false;
			mOrientation.stop();
			mTiles = null;
			mContext = null;
			mVertices = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isCompassMode() {
		return mCompassMode;
	}

	/**
	 * Leaving compass mode restores the same view the field initial values give.
	 */
	@Override
	public void setCompassMode(boolean b) {
		mCompassMode = b;
		if (!b) {
			mYaw = 120;
			mPitch = 0;
			mRoll = 0;
		}
	}

	/**
	 * Clears every frame; draws only when ready. Any exception, including the
	 * IllegalStateException when no tile covers the yaw, clears mIsReady, so the screen stays
	 * blank until a successful load sets it again.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		checkGlError("glClear");

		if (mIsReady) {
			try{
		setViewParameters();

		// glVertexAttribPointer reads from the buffer's current position, so it is rewound every
		// frame.
		mVertices.position(0);
		GLES20.glVertexAttribPointer(maPosHandle, 3, GLES20.GL_FLOAT, false,
				VERTEX_DATA_STRIDE_BYTES, mVertices);
		checkGlError("glVertexAttribPointer maPosHandle");

		GLES20.glEnableVertexAttribArray(maPosHandle);
		checkGlError("glEnableVertexAttribArray maPosHandle");

		// Index 2 was just updated by setViewParameters, so the offset matches the tile bound in
		// the same call.
		GLES20.glUniform3fv(muUVParametersHandle, 1, mUVParameters, 0);
		checkGlError("glUniform3fv uUVParameters");

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
			}catch(Exception e){
				e.printStackTrace();
				mIsReady = false;
			}
		}
	}

	private OrientationUtil mOrientationUtil;

	/**
	 * Throws IllegalStateException when no tile contains the wrapped yaw; before any load
	 * mNumTiles is -1, so the scan finds nothing and throws.
	 */
	public void setViewParameters() throws IllegalStateException {

		if (mCompassMode) {
			// Example: sensor yaw 100 with delta angle 10 gives 100 + 30 - 10 = 120, then
			// ROTATION_0 adds 180 for 300.
			mYaw = mOrientation.GetOrientation()[0] + mDefaultYaw - mDeltaAngle;
			mPitch = mOrientation.GetOrientation()[1];

			// Axis mapping taking into account the display screen orientation
			int rotation = mOrientationUtil.getRotation();

			switch (rotation) {
			case Surface.ROTATION_0:
				mYaw = 180 + mYaw;
				mRoll = mOrientation.GetOrientation()[2];
				break;

			case Surface.ROTATION_90:
				mYaw = mYaw - 180;
				mRoll = 90 + mOrientation.GetOrientation()[2];

				break;

			case Surface.ROTATION_180:
				mYaw = mYaw+90;
				mRoll = 180 + mOrientation.GetOrientation()[2];
				break;

			case Surface.ROTATION_270:
				mYaw = mYaw + 90;
				mRoll = 270 + mOrientation.GetOrientation()[2];
				break;

			}

		}
		else if (mIsDemo) {
			// Elapsed nanoseconds / 8e7 turns 12.5 degrees per second.
			long time = System.nanoTime();
			mYaw += (time - mLastTime) / 80000000d;
			if (mYaw >= 360.0f)
				mYaw -= 360.0f;
			mLastTime = time;
		}

		// Wrap the yaw into [0, 360) without touching the stored value
		float adjustedYaw = mYaw;
		// Example: -30 becomes 330 and 725 becomes 5.
		while (adjustedYaw < 0) {
			adjustedYaw += 360;
		}
		while (adjustedYaw >= 360) {
			adjustedYaw -= 360;
		}
		if (adjustedYaw < 0 || adjustedYaw >= 360) {
			adjustedYaw = 0;
		}

		// The lowest-numbered tile whose span contains the angle wins.
		if (mCurrTile == -1) {
			boolean first_run_picked = false;
			for (int tileNum = 0; tileNum < mNumTiles; tileNum++) {
				if (mTiles[tileNum].isWithinAngularSpan(adjustedYaw)) {
					first_run_picked = true;
					mCurrTile = tileNum;
					Log.d(TAG, "First run, picking tile " + tileNum);
					break;
				}
			}
			if (!first_run_picked) {
				throw (new IllegalStateException(
						"On first run, no span contains angle: adjustedYaw=" + adjustedYaw));
			}
		} else {
			// The current tile is kept while it still covers the angle. Otherwise the neighbours
			// are tried with wrap-around (with 4 tiles, tile 0's neighbours are 3 and 1), and a
			// full scan handles larger jumps such as a fling or a compass swing.
			if (!mTiles[mCurrTile].isWithinAngularSpan(adjustedYaw)) {
				boolean found = false;

				int currTile = mCurrTile;
				int prevTile, nextTile;

				if (currTile == 0) {
					prevTile = mNumTiles - 1;
				} else {
					prevTile = currTile - 1;
				}

				if (currTile == mNumTiles - 1) {
					nextTile = 0;
				} else {
					nextTile = currTile + 1;
				}

				if (mTiles[prevTile].isWithinAngularSpan(adjustedYaw)) {
					found = true;
					mCurrTile = prevTile;
				} else if (mTiles[nextTile].isWithinAngularSpan(adjustedYaw)) {
					found = true;
					mCurrTile = nextTile;
				} else {
					for (int tileNum = 0; tileNum < mNumTiles; tileNum++) {
						if (mTiles[tileNum].isWithinAngularSpan(adjustedYaw)) {
							found = true;
							mCurrTile = tileNum;
							break;
						}
					}
				}

				if (!found) {
					throw (new IllegalStateException(
							"Neither current nor adjacent spans contain angle: adjustedYaw="
									+ adjustedYaw));
				}
			}
		}

		// Bound every frame because the chosen tile can change between frames.
		mTiles[mCurrTile].bindTexture();

		float deltaYaw = adjustedYaw - mTiles[mCurrTile].getLeftAngle();

		// Offset in units of tile width. Example: pano width 8192, tile width 2048, yaw 50, tile
		// left angle 45 gives 8192 * 5 / (2048 * 360) = 0.0556.
		float tileLeftU = (mPanoWidth * deltaYaw) / (mTileWidth * 360f);

		mUVParameters[2] = tileLeftU;
		mPreviousYaw = mYaw;
	}

	/**
	 * Width and height feed pinch zoom, fling speed and the sampling choice in
	 * loadPanoramaToTexture; the aspect ratio is 0 when height is 0.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mWidth = width;
		mHeight = height;
		if (height != 0) {
			mAspectRatio = (float) width / height;
		} else {
			mAspectRatio = 0;
		}
		GLES20.glViewport(0, 0, width, height);
		checkGlError("glViewport width height");

		// Runs after size and aspect ratio are stored, so work it starts sees them; it is cleared
		// so later size changes do not fire it again.
		if (mReadyCallback != null) {
			mReadyCallback.onReady();
			mReadyCallback = null;
		}
	}

	/**
	 * Until a load replaces them, the ratios are 1 and the offset is 0.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		checkGlError("initial check");
		initShaderProgram();

		mUVParameters[0] = 1;
		mUVParameters[1] = 1;
		mUVParameters[2] = 0;
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		checkGlError("glClearColor");

	}

	/**
	 * An empty path returns false before the progress bar is shown. The file is read only when
	 * external storage is mounted, read-write or read-only; otherwise the error message is shown.
	 * The progress bar is hidden and the result reported in both cases.
	 */
	@Override
	public boolean load(String filepath) {
		Debug.d("Loading panorama:" + filepath);
		boolean success = false;
		if (filepath.equals(""))
			return false;
		mPhotoView.showProgressBar(mContext.getString(R.string.photaf_loading_images));

		String state = Environment.getExternalStorageState();
		boolean media_mounted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(state));

		if (media_mounted) {

			if (mHdMode) {
				Debug.d("Using HD mode:" + filepath);
			} else {
				Debug.d("Using LQ mode:" + filepath);
			}
			success = loadPanoramaToTexture(filepath, false);
		}

		mPhotoView.hideProgressBar();
		if (success)
			mPhotoView.afterLoadMessage(filepath);
		else
			mPhotoView.afterErrorLoadMessage(filepath);

		return success;
	}

	/**
	 * Turns on the weak-reference cache in loadPanoramaToTexture and is passed on to createTiles.
	 */
	@Override
	public void setChachingEnabled(boolean enabled) {
		mCache = enabled;
	}

	String mLastLoadedFile = "";
	boolean mLastWeb = false;
	boolean mCache = false;
	/**
	 * Weak, so the tiles can be collected; a cleared reference makes the next load decode the file
	 * again.
	 */
	WeakReference<PanoTileTextureFactory.Result> mCachedResult = null;
	private PhotoRendererInterface.PhotoRendereReady mReadyCallback = null;
	int mLastNumberOfParts = 0;
	float mX1 = 0.0f;
	float mY1 = 0.0f;
	float mX2 = 0.0f;
	float mY2 = 0.0f;

	float mX1Pre = 0;
	float mY1Pre = 0;

	/**
	 * Zoom scale, kept in [MIN_SCALE, MAX_SCALE] by pinch; it divides drag deltas and widens the
	 * pitch limit in onMove.
	 */
	public float mXscale = 1.2f;

	public float mYscale = 1.2f;

	/**
	 * -1 means no previous pinch distance, so the first two-finger move only records one.
	 */
	float mDistCurr = -1f;
	float mDistPre = -1f;

	@SuppressWarnings("deprecation")
	private boolean loadPanoramaToTexture(final String name, boolean web) {
		boolean success = false;

		if (mCache && mLastLoadedFile.equals(name) && (mLastWeb == web) && mCachedResult != null) {
			Debug.d("loadPanoramaToTexture Cache:" + name);
			PanoTileTextureFactory.Result result = mCachedResult.get();
			if (result != null) {
				for (PanoTileTexture tex : result.tiles) {
					tex.loadTextures();
				}
				Debug.d("loadPanoramaToTexture from Cache:" + name);
				mIsReady = result.success;
				mTiles = result.tiles;
				mNumTiles = result.tiles.length;
				// Reset because the new tile set may differ, which forces a full scan on the next
				// frame.
				mCurrTile = -1;
				mTileWidth = result.tileSize.right;
				mUVParameters[0] = result.ratios[0];
				mUVParameters[1] = result.ratios[1];

				return true;
			} else {
				Debug.d("Cache value is null");
			}
		}

		Debug.d("loadPanoramaToTexture:" + name);
		String panoFileName = "";
		if (!web) {

			// The HD stitched file is preferred; the standard path is used when it does not exist.
			panoFileName = PhotoStorage.getStitchedFilePathHd(name);
			File f = new File(panoFileName);
			if (!f.exists())
				panoFileName = PhotoStorage.getStitchedFilePath(name);
		}

		try {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDensity = Bitmap.DENSITY_NONE;
			Bitmap bmp;
			System.gc();
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inSampleSize = 1;
			if (web) {

				StringBuilder path = new StringBuilder();
				// Web images come as a server-side thumbnail 256 px high, decoded in one pass with
				// sample size 1.
				path.append(new PhotafSettings(mContext).getServerAddress() + "/thumb_pano.php?url=gallery/");
				path.append(name);
				path.append(".jpg&sharpen=1&h="
						+ 256);

				opt.inJustDecodeBounds = false;
				bmp = PhotoStorage.loadBitmapFromUrl(path.toString(), opt);
				

			}

			else {//case local

				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(panoFileName, opt);

				// The factory's rate, from image size, view aspect ratio and threshold, is the
				// starting point; the code below can only raise it.
				opt.inSampleSize = PanoTileTextureFactory
						.computeDownsamplingRate(opt.outWidth, opt.outHeight, mAspectRatio,
								DOWNSAMPLING_HEAP_MEMORY_THRESHOLD);
				float hRatio = 1f;		

				WindowManager windowManager = (WindowManager) mContext.getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);

				// Deprecated call, hence the annotation on the method; it yields the display
				// rotation compared to Surface constants.
				int rotation = windowManager.getDefaultDisplay().getOrientation();
				Log.d(TAG, "rotation is " + rotation);

				// In the natural orientation the view width is used as the height reference
				int height = mHeight;
				if (rotation == Surface.ROTATION_0) {
					height = mWidth;
				}

				// Example: an image 2000 px high on a 1080 px reference gives 1.85, so n becomes
				// 2.
				hRatio = (height > 0) ? ((float) opt.outHeight / height) : 1f;

				int n = 1;
				if (hRatio >= 1.5f) {
					Log.d(TAG, "hRatio >= 1.5f");
					n = 2;
				}
				// outWidth/4096 is integer division. A 10000 px wide image on a reference height of
				// 512 or less gives 2, so n doubles.
				if(height <=512 && opt.outWidth >4096){
					n *= opt.outWidth / 4096;
					Log.d(TAG, "m_Height <= 512 && opt.outWidth > 4096");
				}
				else{
					
					Log.d(TAG, "Not! m_Height <= 512 && opt.outWidth > 4096" );
				}
				// Rounds n up to a power of two: 1 stays 1, 2 stays 2, 3 becomes 4.
				int factor = 1;
				while (factor < n) {
					factor *= 2;
				}
				if (opt.inSampleSize < factor) {
					opt.inSampleSize = factor;
				}
				
				Log.d(TAG, "m_Width is " + mWidth);
				Log.d(TAG, "m_Height is " + mHeight);
				Log.d(TAG, "Width is " + opt.outWidth);
				Log.d(TAG, "Height is " + opt.outHeight);
				Log.d(TAG, "sampling factor is " + opt.inSampleSize);
				opt.inJustDecodeBounds = false;
				// Second decode loads the pixels with the chosen sample size.
				bmp = BitmapFactory.decodeFile(panoFileName, opt);
			}

			// After a sampled decode, outWidth and outHeight give the decoded bitmap's size, not
			// the file's.
			mPanoWidth = opt.outWidth;
			mPanoHeight = opt.outHeight;

			Debug.d("File Size: [" + mPanoWidth + ", " + mPanoHeight + "]");

			Debug.d("Bitmap loaded");

			PanoTileTextureFactory.Result result = PanoTileTextureFactory.createTiles(bmp,
					mAspectRatio, mCache);
			// The name and source are kept only for a successful result, matching the cache test
			// above.
			if (mCache && result != null && result.success) {
				mCachedResult = new WeakReference<PanoTileTextureFactory.Result>(result);
				mLastLoadedFile = name;
				mLastWeb = web;
			}
			success = result.success;
			mIsReady = success;

			mTiles = result.tiles;
			mNumTiles = result.tiles.length;
			mCurrTile = -1;
			mTileWidth = result.tileSize.right;
			mUVParameters[0] = result.ratios[0];
			mUVParameters[1] = result.ratios[1];

			// The tiles are built, so the source bitmap's memory is freed at once.
			bmp.recycle();
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * ACTION_DOWN stops demo rotation and forgets the pinch distance. A two-finger move zooms and
	 * returns true; a one-finger move stops any fling animation. Example pinch: view width 1080
	 * and distance grown by 54 px add 54 / 540 = 0.1 to both scales.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		int numPointers = event.getPointerCount();

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			mIsDemo = false;
			mDistPre = -1;
			return false;
		case MotionEvent.ACTION_MOVE:

			mX1 = event.getX(0);
			mY1 = event.getY(0);
			if (numPointers > 1) {
				mX2 = event.getX(1);
				mY2 = event.getY(1);
				mDistCurr = (float) Math.sqrt(Math.pow((mX2 - mX1), 2)
						+ Math.pow((mY2 - mY1), 2));
				if (mDistPre >= 0) {
					float factor = (mDistCurr - mDistPre) / (mWidth / 2f);

					mXscale += factor;
					mYscale += factor;
					// Both scales are clamped together, checked on the X scale.
					if (mXscale > MAX_SCALE) {
						mXscale = mYscale = MAX_SCALE;
					}
					if (mXscale < MIN_SCALE) {
						mXscale = mYscale = MIN_SCALE;
					}
				}

				mDistPre = mDistCurr;
				return true;
			} else {
				mDistPre = -1;
				mHandler.removeCallbacks(mAccelRun);
				mSpeedX = 0;
				mSpeedY = 0;
			}

		}

		return false;
	}

	long mTime;
	float mDistDelta;

	/**
	 * Ignored in compass mode. Velocity is quartered and negated because GestureDetector scroll
	 * distances have the opposite sign of fling velocity, so both drive onMove the same way.
	 */
	@Override
	public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float vx, float vy) {
		if (isCompassMode())
			return false;

		onAnimateMove(-(vx * 0.5f / 2f), -(vy * 0.5f / 2f));

		return false;
	}

	/**
	 * Fling turns yaw only. Example: vx 2000 gives -500 here; with width 1080 the divisor is 270,
	 * so the speed is -1.85 per time unit.
	 */
	private void onAnimateMove(float velocityX, float velocityY) {
		mTime = System.nanoTime();
		mSpeedX = 0;
		mSpeedY = 0;
		mHandler.removeCallbacks(mAccelRun);
		float width = mWidth / 4f;

		if (width <= 0)
			width = 300;

		mSpeedX = velocityX / width;
		mSpeedY = 0;
		onAnimateStep();

	}

	float mSpeedX;
	float mSpeedY;

	float mAcceleration = 0.005f;

	/**
	 * Reposted through mHandler after each step while speed remains, which keeps the animation
	 * running.
	 */
	Runnable mAccelRun = new Runnable() {
		@Override
		public void run() {
			onAnimateStep();
		}
	};

	private Handler mHandler = new Handler();

	protected void checkGlError(String op) {
	}

	/**
	 * t counts 3 ms units since the last step. The view moves by speed * t, and the speed falls
	 * toward zero by 0.005 * t without changing sign. Example: a 16 ms step gives t = 5.33 and
	 * slows the speed by 0.0267.
	 */
	private void onAnimateStep() {
		long time = System.nanoTime();
		float t = (float) (time - mTime) / 3000000f;

		float dx = mSpeedX * t;
		float dy = mSpeedY * t;
		onMove(dx, dy);
		float ac = mAcceleration * t;

		// When no time has passed, ac is 0 and mTime is kept, so elapsed time builds up for the
		// next step.
		if (ac != 0) {
			mTime = time;
		}

		if (mSpeedX < 0) {
			mSpeedX += ac;
			if (mSpeedX > 0) {
				mSpeedX = 0;
			}
		} else if (mSpeedX > 0) {
			mSpeedX -= ac;
			if (mSpeedX < 0) {
				mSpeedX = 0;
			}
		}

		if (mSpeedY < 0) {
			mSpeedY += ac;
			if (mSpeedY > 0) {
				mSpeedY = 0;
			}
		} else if (mSpeedY > 0) {
			mSpeedY -= ac;
			if (mSpeedY < 0) {
				mSpeedY = 0;
			}
		}

		if (Math.abs(mSpeedX) > 0 || Math.abs(mSpeedY) > 0) {
			mHandler.post(mAccelRun);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Ignored in compass mode, where the sensor sets the view.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (isCompassMode())
			return false;

		onMove(distanceX, distanceY);

		return false;
	}

	/**
	 * Example: 180 degree coverage doubles dx. Pitch is held within plus or minus 5 * mYscale, 6
	 * at scale 1.2, and Java's % keeps the sign, so yaw stays in (-360, 360).
	 */
	public void onMove(float dx, float dy) {

	float	dxAdjusted = dx;
	if(mPanoramaCoverage < 360 && mPanoramaCoverage > 0)
	dxAdjusted = dx*(360f/mPanoramaCoverage);
		
		mYaw += ( dxAdjusted ) *mTouchFactor / mXscale ;
		mPitch += dy * mTouchFactor/ mYscale;
		float minY = -5 *mYscale 	;
		float maxY = 5 *mYscale 	;
		if(mPitch > maxY)
			mPitch = maxY;
		else if (mPitch < minY)
			mPitch = minY;
		mYaw %= 360f;
		mPitch %= 360;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 1 until onSurfaceChanged supplies the real size.
	 */
	int mWidth = 1;
	int mHeight = 1;

	@Override
	public void setScale(float f) {
	}

	@Override
	public void setDeltaAngle(float deltaAngle) {
		mDeltaAngle = deltaAngle;

	}

	@Override
	public void toggleHd() {
	}

	@Override
	public void toggleHdFlag() {
		mHdMode = !mHdMode;

	}
	
	/**
	 * Clamped to [60, 360], so the positive check in onMove always passes.
	 */
	@Override
	public void setPanoramaCoverage(float coverage){
		mPanoramaCoverage = coverage;
		if(coverage > 360)
			mPanoramaCoverage = 360;
		else if(coverage < 60)
			mPanoramaCoverage = 60;
		Debug.d("setPanoramaCoverage:" + mPanoramaCoverage);
	}

	@Override
	public boolean isHdMode() {
		return mHdMode;
	}

	/**
	 * Stops drawing only; the orientation filter keeps running until finish.
	 */
	@Override
	public void onPause() {
		mIsReady = false;

	}

	/**
	 * Same flow as load, but it skips the storage check and fetches from the server.
	 */
	@Override
	public boolean loadWeb(String filepath) {
		Debug.d("Loading panorama:" + filepath);
		boolean success = false;
		if (filepath.equals(""))
			return false;
		mPhotoView.showProgressBar(mContext.getString(R.string.photaf_loading_images));

		success = loadPanoramaToTexture(filepath, true);

		mPhotoView.hideProgressBar();
		if (success)
			mPhotoView.afterLoadMessage(filepath);
		else
			mPhotoView.afterErrorLoadMessage(filepath);

		return success;
	}

	boolean mIsDemo = false;

	@Override
	public void setDemo(boolean demo) {
		mLastTime = System.nanoTime();
		mIsDemo = demo;
	}

	/**
	 * Stored unwrapped; in compass mode the next frame overwrites it from the sensor.
	 */
	@Override
	public void setYaw(float f) {
		mYaw = f;

	}

	@Override
	public void setReadyCallback(PhotoRendereReady photoRendereReady) {
		mReadyCallback = photoRendereReady;

	}

}
