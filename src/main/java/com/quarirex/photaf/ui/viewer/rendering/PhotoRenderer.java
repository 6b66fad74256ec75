/*
 * Draws a panorama with OpenGL ES 1.x as several sphere segments, each textured from its own
 * atlas, and turns the orientation sensor, a timed demo spin or touch gestures into roll, pitch
 * and yaw angles. Loading reads the image bounds, decodes a downsampled copy, cuts it into one
 * vertical strip per segment and uploads each strip to its atlas. Drawing waits for the ready flag
 * that a finished load sets. The GL handle is captured in the surface callbacks and reused by
 * loading and mode switching, so textures can only be uploaded once a surface exists. Fling motion
 * runs as a runnable that keeps reposting itself to a Handler until its speed decays to zero.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLU;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.ui.viewer.IPhotoView;
import com.quarirex.photaf.ui.viewer.OrientationSensorFilter;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.ui.viewer.rendering.opengl.TextureAtlas;
import com.quarirex.photaf.ui.viewer.rendering.opengl.TexturedSphere;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import obg1.Photaf.R;

public class PhotoRenderer implements PhotoRendererInterface {
    /**
     * Pinch zoom in onTouchEvent clamps both scale factors to this range; setScale writes them
     * without clamping.
     */
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 5f;
    /**
     * Active texture size, copied by initViewMode from the normal or HD pair; the width is shared
     * out evenly among the parts.
     */
    private int mTextureWidth = 2048;
    private int mTextureHeight = 256;
    private int mTextureWidthNormal = 2048;
    private int mTextureHeightNormal = 256;
    private final int mTextureWidthHd = 4096;
    private final int mTextureHeightHd = 512;
    /**
     * Number of sphere segments and atlases, chosen by initViewMode from the HD flag and the
     * isNvidia hardware flag.
     */
    private int mNumberOfParts = 2;

    /**
     * Parallel arrays: segment i is always drawn with the texture of atlas i.
     */
    private TexturedSphere[] mSphare = null;
    private TextureAtlas[] mTextureAtlas = null;
    private Context mContext = null;
    private IPhotoView mPhotoView = null;
    private OrientationSensorFilter mOrientation = null;
    /**
     * In compass mode the yaw is this value plus the sensor azimuth minus mDeltaAngle.
     */
    public final float mDefaultYaw = 30;
    private float mDeltaAngle = 0;
    /**
     * Degrees of the circle the image spans, clamped to 60..360 by setPanoramaCoverage and read
     * only while loading.
     */
    private float mPanoramaCoverage = 360f;

    /**
     * Euler angles in degrees, applied each frame as roll about z, then pitch about x, then yaw
     * about y.
     */
    public float mYaw = 120;
    public float mPitch = 0;
    public float mRoll = 0;
    /**
     * Null until a surface callback runs; initViewMode uploads textures only once it is set.
     */
    private GL10 mGl = null;
    /**
     * Gates all drawing in onDrawFrame; set after every part is uploaded, cleared by onPause.
     */
    private boolean mIsReady = false;
    private final float mTouchFactor = 0.1f;
    private boolean mCompassMode = false;
    private boolean mHdMode = false;

    /**
     * mLastTime times the demo spin; mTime times the fling animation steps.
     */
    long mLastTime = System.nanoTime();
    long mTime;
    /**
     * The sensor filter starts at once and is stopped only by finish. initViewMode runs while mGl
     * is still null, so atlases are created here but not uploaded.
     */
    public PhotoRenderer(Context context, IPhotoView photoView, boolean forceHd) {
        mOrientationUtil = new OrientationUtil(context);
        this.mHdMode = forceHd;
        mContext = context;
        mPhotoView = photoView;
        mOrientation = new OrientationSensorFilter(mContext);
        mOrientation.start();
        initViewMode();
    }


    /**
     * Frees the old atlases' bitmaps and GL textures, then rebuilds the arrays. Example: HD
     * without isNvidia gives 4 parts, each atlas 4096/4 = 1024 by 512; normal mode with isNvidia
     * gives 1 part of 2048 by 256.
     */
    private void initViewMode() {
        if (mTextureAtlas != null)
        {
            for(int i=0;i<mTextureAtlas.length;i++) {
                if (mTextureAtlas[i] != null) {
                    mTextureAtlas[i].purgeBitmap();
                    mTextureAtlas[i].unloadTextures(mGl);
                }
            }
        }

        if (mHdMode) {
            if (SplashScreenActivity.sHardwareInfo.isNvidia) {
                mNumberOfParts =  2;
            } else {

                mNumberOfParts = 4;
            }
            mTextureWidth = mTextureWidthHd;
            mTextureHeight = mTextureHeightHd;
        } else {
            if (SplashScreenActivity.sHardwareInfo.isNvidia) {
                mNumberOfParts =  1;
            } else {

                mNumberOfParts = 2;
            }
            mTextureWidth = mTextureWidthNormal;
            mTextureHeight = mTextureHeightNormal;
        }

        // New arrays replace the old ones. Each HD toggle changes the part count, so the cache
        // check in loadPanoramaToTexture misses and the next load decodes again.
        mSphare = new TexturedSphere[mNumberOfParts];
        mTextureAtlas = new TextureAtlas[mNumberOfParts];

        for(int i=0;i<mNumberOfParts;i++) {
            mTextureAtlas[i] = new TextureAtlas(mTextureWidth/mNumberOfParts,mTextureHeight, 1);
            mSphare[i] = new TexturedSphere(i,mNumberOfParts);
            if (mGl != null) {
                mTextureAtlas[i].loadTextures(mGl);
            }
        }
    }

    /**
     * Stops the sensor and drops the atlases and context; any exception is printed and swallowed.
     */
    @Override
    public void finish() {
        try {
            mOrientation.stop();
            mTextureAtlas = null;
            mContext = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCompassMode() {
        return mCompassMode;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (gl == null) {
            return;
        }

        // The modelview is reset each frame and the zoom scale goes on before the rotations, so
        // zoom scales the whole rotated sphere.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glLoadIdentity();
        gl.glScalef(mXscale,mYscale,1f);
        if (mIsReady == true) {
            if (mCompassMode) {
                // Example: azimuth 10 with delta 0 gives 30 + 10 - 0 = 40, and ROTATION_0 then
                // adds 180 for a yaw of 220.
                mYaw = mDefaultYaw + mOrientation.GetOrientation()[0] - mDeltaAngle;
                mPitch = mOrientation.GetOrientation()[1];
                // Each display rotation adds its own yaw offset and a roll offset in steps of 90
                // degrees, so the view follows the screen orientation.
                switch (mOrientationUtil.getRotation()) {
                    case Surface.ROTATION_0:
                        mYaw += 180.0;
                        mRoll = mOrientation.GetOrientation()[2];
                        break;
                    case Surface.ROTATION_90:
                        mYaw -= 180;
                        mRoll = mOrientation.GetOrientation()[2] + 90;
                        break;
                    case Surface.ROTATION_180:
                        mYaw += 90;
                        mRoll = mOrientation.GetOrientation()[2] + 180;
                        break;
                    case Surface.ROTATION_270:
                        mYaw += 90;
                        mRoll = mOrientation.GetOrientation()[2] + 270;
                        break;
                }
            } else {
                if (mIsDemo == true) {
                    long now = System.nanoTime();
                    // Elapsed nanoseconds divided by 80,000,000 gives one degree per 80 ms, about
                    // 12.5 degrees a second. mLastTime only advances while the demo runs; setDemo
                    // resets it so the first frame does not jump.
                    mYaw +=  ( (now - mLastTime) /80000000.0 );
                    mLastTime = now;
                }
            }
            // The order matters: roll is applied outermost and yaw innermost, so yaw turns the
            // sphere about its own vertical axis.
            gl.glRotatef(mRoll, 0, 0, 1);
            gl.glRotatef(mPitch, 1, 0, 0);
            gl.glRotatef(mYaw, 0, 1, 0);

            drawCameraPhotosObjects(gl);
        }
    }

    /**
     * Binds each atlas just before drawing its segment; both arrays must hold at least
     * mNumberOfParts entries.
     */
    private void drawCameraPhotosObjects(GL10 gl) {
        for(int i=0;i<mNumberOfParts;i++) {
            mTextureAtlas[i].bindTexture(gl);
            mSphare[i].draw(gl);
        }
    }

    /**
     * One-shot: it fires on the first surface change after it is set and is then cleared.
     */
    private PhotoRendereReady m_ReadyCallback = null;
    @Override
    public void setReadyCallback(PhotoRendereReady readycallback) {
        m_ReadyCallback = readycallback;
    }

    /**
     * Viewport size, used to normalise pinch distances and fling speeds; it starts at 1 so those
     * divisions have a nonzero value before any surface exists.
     */
    int mWidth = 1;
    int m_Height = 1;

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        if (gl == null) {
            return;
        }

        mGl = gl;
        mWidth = w;
        m_Height = h;

        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // 45 degree vertical field of view with near and far planes at 0.1 and 10, which the
        // sphere must lie between.
        GLU.gluPerspective(gl, 45.0f, (float)w / h, 0.1f, 10.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        if (m_ReadyCallback != null) {
            m_ReadyCallback.onReady();
            m_ReadyCallback = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (gl == null) {
            return;
        }
        mGl = gl;
        gl.glClearColor(0, 0, 0, 1);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // Clockwise front faces with back culling: only faces wound clockwise as seen from the
        // camera are drawn.
        gl.glFrontFace(GL10.GL_CW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // MODULATE multiplies the texture by the current colour.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    }

    @Override
    public boolean load(String imageFile) {
        boolean success = false;

        Debug.d("Loading panorama:" + imageFile);
        if (imageFile.equals("")) {
            return success;
        }

        mPhotoView.showProgressBar(mContext.getString(R.string.photaf_loading_images));

        final String externalCard = Environment.getExternalStorageState();
        boolean isSDPresent = false;
        if (Environment.MEDIA_MOUNTED.equals(externalCard)) {
            isSDPresent = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalCard)) {
            isSDPresent = true;
        }
        if (isSDPresent == true) {
            if (mHdMode) {
                Debug.d("Using HD mode:" + imageFile);
            } else {
                Debug.d("Using LQ mode:" + imageFile);
            }
            success = loadPanoramaToTexture(imageFile, false);
        }

        mPhotoView.hideProgressBar();
        if (success == true) {
            mPhotoView.afterLoadMessage(imageFile);
        } else {
            mPhotoView.afterErrorLoadMessage(imageFile);
        }

        return success;
    }

    @Override
    public void setChachingEnabled(boolean cache) {
        mCache = cache;
    }

    String mLastLoadedFile = "";
    boolean mLastWeb = false;
    boolean mCache = false;
    int mLastNumberOfParts = 0;
    /**
     * Returns true only if every part was drawn and uploaded. On a cache hit (caching on, same
     * path, source and part count) it uploads the bitmaps the atlases still hold. Those bitmaps
     * survive only if the earlier load ran with caching on, because otherwise each one is purged
     * after upload.
     */
    private boolean loadPanoramaToTexture(String filePath, boolean isWeb) {
        boolean success = false;
        String filePathHd = "";



        if ((mCache == true) && (mLastLoadedFile.equals(filePath)) && (mLastWeb == isWeb) && (mLastNumberOfParts == mNumberOfParts)) {
            Debug.d("loadPanoramaToTexture from Cache:" + filePath);
            for(int i=0;i<mNumberOfParts;i++) {
                mTextureAtlas[i].loadTextures(mGl);
                mTextureAtlas[i].bindTexture(mGl);
            }
            mIsReady = true;
            mLastLoadedFile = filePath;
            mLastWeb = isWeb;
            return true;
        } else {
            Debug.d("loadPanoramaToTexture:" + filePath);
        }

        // Prefers the HD stitched file and falls back to the normal stitched path when the HD file
        // does not exist.
        if (isWeb == false) {
            filePathHd = PhotoStorage.getStitchedFilePathHd(filePath);
            File HDfile = new File(filePathHd);
            if (HDfile.exists() == false) {
                filePathHd = PhotoStorage.getStitchedFilePath(filePath);
            }
        }

        try {

            if (mCache == false) {
                for(int i=0;i<mNumberOfParts;i++) {
                    mTextureAtlas[i].purgeBitmap();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return success;
        }

        Bitmap originalBitmap = null;
        BitmapFactory.Options opt = null;
        try {

            System.gc();
            opt = new BitmapFactory.Options();
            opt.inDither = true;
            opt.inSampleSize = 0;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inDensity = 0;
            // The first decode reads only the dimensions, so the sample size can be chosen before
            // any pixels are allocated.
            opt.inJustDecodeBounds = true;

            String url = "";
            if (isWeb == false) {
                BitmapFactory.decodeFile(filePathHd, opt);
                Debug.d("File Size:" + opt.outWidth + " " + opt.outHeight);


                // Example: an 8000 by 1000 image in normal mode gives ratios of 3.9 and 3.9, which
                // round to 4. The decode then yields 2000 by 250. Ratios below 1 are raised to 1,
                // so small images decode at full size.
                float xRatio = (float) opt.outWidth / mTextureWidth;
                float yRatio = (float) opt.outHeight / mTextureHeight;
                if (xRatio < 1) {
                    xRatio = 1;
                }
                if (yRatio < 1) {
                    yRatio = 1;
                }
                final float actualRatio = Math.max(
                        (float) Math.round(xRatio),
                        (float) Math.round(yRatio));

                opt.inSampleSize = (int) actualRatio;
                Debug.d("inSampleSize:" + opt.inSampleSize);
                opt.inJustDecodeBounds = false;
                originalBitmap =
                        BitmapFactory.decodeFile(filePathHd, opt);
            } else {
                // Web images come from a server thumbnail already scaled to a height of 256, so no
                // sample size is set.
                url = new PhotafSettings(mContext).getServerAddress() + "/thumb_pano.php?url=gallery/" + filePath + ".jpg&sharpen=1&h=256";
                opt.inJustDecodeBounds = false;
                originalBitmap = PhotoStorage.loadBitmapFromUrl(url, opt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        }


        try {
            Debug.d("Bitmap loaded");

            int width = 0;
            int height = 0;

            width = originalBitmap.getWidth();
            height = originalBitmap.getHeight();

            // Stretches the width to a full circle. Example: 180 degrees of coverage with a 2000
            // pixel image gives a logicWidth of 4000.
            int logicWidth = (int) (width * 360.0f / mPanoramaCoverage);
            Paint p = new Paint();
            p.setDither(true);
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            for(int i=0;i<mNumberOfParts;i++) {
                Debug.d("Loading part..." + i);
                final Bitmap target1 = mTextureAtlas[i].getBitmap();
                Canvas c1 = new Canvas(target1);

                // Example: 2000 by 250 has the same 8:1 aspect as a 2048 by 256 texture, so it
                // goes to the else branch with no crop. At 4000 by 250 it goes here: fitHeight =
                // 250*2048/4000 = 128, drawn from y 64 to 192.
                if ((float)logicWidth / height > (float)mTextureWidth / mTextureHeight) {
                    // Wider than the texture: fit the width and center vertically
                    final int fitHeight= height * mTextureWidth / logicWidth;
                    final int x1 = i*(logicWidth)/mNumberOfParts;
                    final int x2 = (i+1)*(logicWidth)/mNumberOfParts;
                    // Skips parts whose source strip starts past the real image. With the
                    // 4000-wide example and 2 parts, part 1 starts at x 4000/2 = 2000 and stays
                    // undrawn.
                    if (x1<originalBitmap.getWidth()) {
                        Rect bitmapSrc = new Rect(x1, 0, x2, height);
                        c1.drawBitmap(originalBitmap, bitmapSrc,
                                new Rect(0,  (mTextureHeight-fitHeight) / 2, mTextureWidth / mNumberOfParts, fitHeight + (mTextureHeight-fitHeight) / 2), p);
                    }
                } else {
                    // Taller than the texture: crop the middle band to the texture's aspect
                    final int preferredHeight =  Math.round((float)logicWidth * (mTextureHeight) / mTextureWidth);
                    final int x1 = ((logicWidth)/mNumberOfParts)*i;
                    final int y1 = (height - preferredHeight) / 2;
                    final int x2 = ((logicWidth)/mNumberOfParts)*(i+1);
                    final int y2 = y1 + preferredHeight;
                    if (x1<originalBitmap.getWidth()) {
                        Rect bitmapSrc = new Rect(x1, y1, x2, y2);
                        c1.drawBitmap(originalBitmap, bitmapSrc,
                                new Rect(0, 0, mTextureWidth / mNumberOfParts, mTextureHeight), p);
                    }
                }


                // Each part is uploaded right after it is drawn. Without caching its bitmap is
                // purged at once, and a collection is requested before the next part.
                mTextureAtlas[i].loadTextures(mGl);
                mTextureAtlas[i].bindTexture(mGl);

                if (mCache == false) {
                    mTextureAtlas[i].purgeBitmap();
                }

                System.gc();
            }
            mIsReady = true;
            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return success;
        }
        try {
            // The cache key is recorded only after all parts loaded, so a failed load cannot cause
            // a later cache hit.
            mLastLoadedFile = filePath;
            mLastWeb = isWeb;
            mLastNumberOfParts = mNumberOfParts;
            originalBitmap.recycle();
            System.gc();
        }
        catch (Exception e1) {
            e1.printStackTrace();
            return success;
        }

        return success;
    }

    float m_DistDelta;
    public static final int GROW=0;
    public static final int SHRINK = 1;
    public static final float ZOOM = .1f;
    float mX1 = 0;
    float mY1 = 0;
    float mX2 = 0;
    float mY2 = 0;
    float m_x1Pre = 0;
    float m_y1Pre = 0;

    /**
     * Zoom factors for glScalef; they also divide touch movement and set the pitch limit in
     * onMove.
     */
    public float mXscale=1.2f;
    public float mYscale=1.2f;

    /**
     * -1 means no earlier pinch distance, so the first two-finger move only records the spacing.
     */
    float mDistCurr=-1;
    float mDistPre=-1;

    float mSpeedX=0, mSpeedY=0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action=event.getAction() & MotionEvent.ACTION_MASK;
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                mIsDemo = false;
                mDistPre=-1;
                break;

            case MotionEvent.ACTION_MOVE:
                {
                    mX1 = event.getX(0);
                    mY1 = event.getY(0);

                    int pointerCount = event.getPointerCount();
                    if (pointerCount > 1) {
                        mX2 = event.getX(1);
                        mY2 = event.getY(1);

                        mDistCurr = (float) Math.sqrt(Math.pow(mX2 - mX1, 2) + Math.pow(mY2 - mY1, 2));
                        if (mDistPre >= 0) {
                            float centre_x = mWidth / 2.0f;
                            // The change in finger spacing is divided by half the view width.
                            // Example: with a width of 1080, spreading the fingers 54 px further
                            // raises the scale by 54/540 = 0.1.
                            float distDelta = (mDistCurr - mDistPre) / centre_x;
                            mXscale += distDelta;
                            mYscale += distDelta;
                            if (mXscale > MAX_SCALE) {
                                mXscale = MAX_SCALE;
                                mYscale = MAX_SCALE;
                            }

                            if (mXscale < MIN_SCALE) {
                                mXscale = MIN_SCALE;
                                mYscale = MIN_SCALE;
                            }
                        }
                        mDistPre = mDistCurr;
                        return true;
                    } else {
                        mDistPre= -1;
                        // A one-finger drag cancels any fling in progress and zeroes its speed, so
                        // scrolling takes over.
                        mHandler.removeCallbacks(mAccelRun);
                        mSpeedX = 0;
                        mSpeedY = 0;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (isCompassMode() == false) {
            onAnimateMove(-(velocityX * 0.5f / 2), -(velocityY * 0.5f / 2));
        }
        return false;
    }

    float mAcceleration = 0.005f;
    Runnable mAccelRun = new Runnable() {
        @Override
        public void run() {
            onAnimateStep();
        }
    };

    private void onAnimateMove(float newSpeedX, float newSpeedY) {
        mTime = System.nanoTime();
        mSpeedX = 0;
        mSpeedY = 0;
        mHandler.removeCallbacks(mAccelRun);

        float w = mWidth / 4.0f;
        if (w <= 0) w = 300;
        mSpeedX = newSpeedX / w;
        // The vertical speed is forced to zero, so a fling only spins horizontally.
        mSpeedY = 0;
        onAnimateStep();
    }

    /**
     * Time is counted in units of 3 ms (nanoseconds / 3,000,000). Each step moves by speed times
     * elapsed units, then cuts the speed toward zero by 0.005 per unit without crossing it.
     * Example: a speed of 1.85 with 30 ms elapsed moves 18.5, which onMove turns into 1.54 degrees
     * of yaw at scale 1.2. The speed then drops to 1.80, so the spin lasts about 1.1 s.
     */
    private void onAnimateStep() {
        long now = System.nanoTime();
        float elapsedMillisecs = ((float)(now - mTime)) / 3000000f;

        final float moveStepX = mSpeedX * elapsedMillisecs;
        final float moveStepY = mSpeedY * elapsedMillisecs;
        onMove(moveStepX,moveStepY);

        final float speedStepAccel = mAcceleration * elapsedMillisecs;
        // mTime moves forward only when some deceleration applied. A zero-length step keeps the
        // old start time.
        if (speedStepAccel != 0f) {
            mTime = now;
        }

        if (mSpeedX < 0) {
            mSpeedX += speedStepAccel;
            if (mSpeedX > 0) {
                mSpeedX = 0;
            }
        } else if (mSpeedX > 0) {
            mSpeedX -= speedStepAccel;
            if (mSpeedX < 0) {
                mSpeedX = 0;
            }
        }

        if (mSpeedY < 0) {
            mSpeedY += speedStepAccel;
            if (mSpeedY>0) {
                mSpeedY=0;
            }
        } else if (mSpeedY > 0) {
            mSpeedY -= speedStepAccel;
            if (mSpeedY<0) {
                mSpeedY=0;
            }
        }

        // Reposts itself while any speed is left. The Handler runs it on the looper of the thread
        // that built this renderer.
        if ((Math.abs(mSpeedX)>0) || (Math.abs(mSpeedY)>0)) {
            mHandler.post(mAccelRun);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isCompassMode() == false) {
            onMove(distanceX, distanceY);
        }
        return false;
    }

    private void onMove(float distanceX, float distanceY) {
        // Movement is scaled by the touch factor and divided by the zoom, so at higher zoom the
        // same drag turns the view less.
        mYaw = mYaw + (distanceX * mTouchFactor)/mXscale;
        mPitch = mPitch + (distanceY * mTouchFactor)/mYscale;
        // Pitch is limited to plus or minus 5 times the scale, 6 degrees at the default 1.2.
        if (mPitch > 5*mYscale) {
            mPitch = 5*mYscale;
        } else if (mPitch < -5*mYscale) {
            mPitch = -5*mYscale;
        }
        // Java's % keeps the sign, so yaw stays strictly between -360 and 360.
        mYaw %=360.0f;
        mPitch %= 360.0f;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public void setCompassMode(boolean mode) {
        mCompassMode = mode;
        // Leaving compass mode restores the same angles the fields start with.
        if (mode == false) {
            mYaw = 120;
            mPitch = 0;
            mRoll = 0;
        }
    }

    @Override
    public void setDeltaAngle(float a) {
        mDeltaAngle = a;
    }

    @Override
    public void toggleHdFlag() {
        // Only flips the flag; toggleHd must then rebuild the atlases, and a new load is needed to
        // fill them.
        mHdMode = !mHdMode;
    }

    @Override
    public void setScale(float scale) {
        mXscale = scale;
        mYscale =scale;
    }

    @Override
    public void toggleHd() {
        initViewMode();
    }

    @Override
    public void setPanoramaCoverage(float coverage) {
        mPanoramaCoverage = coverage;
        // Example: 400 becomes 360 and 30 becomes 60. The value applies from the next load.
        if (mPanoramaCoverage > 360.0) {
            mPanoramaCoverage = 360;
        } else if (mPanoramaCoverage < 60) {
            mPanoramaCoverage = 60;
        }
        Debug.d("setPanoramaCoverage:" + mPanoramaCoverage);
    }

    @Override
    public boolean isHdMode() {
        return mHdMode;
    }

    @Override
    public void onPause() {
        // Drawing stays off until a load sets the ready flag again.
        mIsReady = false;
    }

    @Override
    public boolean loadWeb(String imageFile) {
        boolean success = false;

        Debug.d("Loading panorama:" + imageFile);
        if (imageFile.equals("")) {
            return success;
        }

        mPhotoView.showProgressBar(mContext.getString(R.string.photaf_loading_images));
        success = loadPanoramaToTexture(imageFile, true);
        mPhotoView.hideProgressBar();
        if (success == true) {
            mPhotoView.afterLoadMessage(imageFile);
        } else {
            mPhotoView.afterErrorLoadMessage(imageFile);
        }

        return success;
    }


    @Override
    public void setYaw(float angle) {
        // In compass mode the next frame overwrites this from the sensor.
        mYaw = angle;
    }

    /**
     * Turns the spin on or off; the next ACTION_DOWN turns it off. The spin counts its time from
     * this call.
     */
    @Override
    public void setDemo(boolean forceSmoothMove) {
        mLastTime = System.nanoTime();
        mIsDemo = forceSmoothMove;
    }

    /**
     * Created with the field initialisers, so it is bound to the looper of the constructing
     * thread.
     */
    private Handler mHandler = new Handler();
    boolean  mIsDemo = false;
    /**
     * Supplies the display rotation read in compass mode; the constructor assigns it first.
     */
    private OrientationUtil mOrientationUtil;
}
