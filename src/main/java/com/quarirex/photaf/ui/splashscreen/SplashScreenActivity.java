package com.quarirex.photaf.ui.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.quarirex.photaf.billing.util.IabHelper;
import com.quarirex.photaf.billing.util.IabResult;
import com.quarirex.photaf.billing.util.Inventory;
import com.quarirex.photaf.billing.util.Purchase;
import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.utils.CameraResolution;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.OnlineNotifications;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import obg1.Photaf.R;

public class SplashScreenActivity extends Activity {

    // Debug tag, for logging
    public static final String TAG = "Photaf Billing";

    // Does the user have the unlock_hd_mode purchase?
    public static boolean mBoughtHdMode;
    public static boolean mBoughtSuperHdMode;
    public static boolean mBoughtPortraitMode;
    public static boolean mBoughtExposure;
    public static boolean mBoughtDeVignetting;

    public static ImageStitcher.HardwareInfo sHardwareInfo = new ImageStitcher.HardwareInfo();
    public static boolean sShowAds = true;
    public static boolean sBoughtSomething = false;
    public static OnlineNotifications.OnlineNotification sOnlineNotification = null;

    // The helper object
    IabHelper mHelper;

    private Handler mHandler;

    // The time we show the SplashScreen
    protected int mSplashTime = 2000; // time to display the splash screen in ms

    // Handler and runnable that exit the splash screen
    protected Handler mExitHandler = null;
    protected Runnable mExitRunnable = null;

    boolean mCheckedNvidia = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        GLSurfaceView surfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
        
        mChecksPolling.start();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                View v = findViewById(R.id.SplashScreenLayout);
                if (v != null) {
                    v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        surfaceView.setRenderer(new GLSurfaceView.Renderer() {

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                PhotafSettings settings = new PhotafSettings(SplashScreenActivity.this);
                try {
                    ImageStitcher.readHardwareInfo(sHardwareInfo);
                    Debug.d("numberOfCores" + sHardwareInfo.numberOfCores);
                    Debug.d("totalMemory" + sHardwareInfo.totalMemory);
                    Debug.d("isNvidia" + sHardwareInfo.isNvidia);
                    if (sHardwareInfo.isNvidia || Build.MODEL.equals("Galaxy Nexus") ||
                		(Build.MANUFACTURER.toLowerCase().contains("samsung"))
                    ) {
                        if (sHardwareInfo.numberOfCores == 2) {
                            settings.setNumberOfThreads(2);
                        } else if (sHardwareInfo.numberOfCores == 4) {
                            settings.setNumberOfThreads(4);
                        }
                    } else {
                        settings.setNumberOfThreads(0);
                    }
                    mCheckedNvidia = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    mCheckedNvidia = true;
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }

        });

        // Runnable that exits the splash screen
        mExitRunnable = new Runnable() {

            @Override
            public void run() {
                exitSplash();
            }
        };

        mExitHandler = new Handler();

        mHandler = new Handler();

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
        // Left before the exit ran, nothing notifies the polling thread: it is interrupted to end.
        Thread polling = mChecksPolling;
        if (polling != null) polling.interrupt();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mExitHandler.removeCallbacks(mExitRunnable);

        if (!isFinishing())
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /** Accepts every purchase; no developer payload check is done. */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    // Listener that's called when we finish querying the items and subscriptions we
    // own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /**
             * Check for items we own. Notice that for each purchase, we check the developer
             * payload to see if it's correct! See verifyDeveloperPayload().
             */

            // Check for HD mode purchase.
            Purchase hdModePurchase = inventory.getPurchase("unlock_hd_mode");
            mBoughtHdMode = (hdModePurchase != null && verifyDeveloperPayload(hdModePurchase));

            Purchase superHdModePurchase = inventory.getPurchase("unlock_super_hd_mode");
            mBoughtSuperHdMode = (superHdModePurchase != null && verifyDeveloperPayload(superHdModePurchase));

            Purchase spinPurchase = inventory.getPurchase("unlock_portrait");
            mBoughtPortraitMode = (spinPurchase != null && verifyDeveloperPayload(spinPurchase));

            Purchase historyPurchase = inventory.getPurchase("unlock_exposure_adjustment");
            mBoughtExposure = (historyPurchase != null && verifyDeveloperPayload(historyPurchase));

            Purchase deVignettingPurchase = inventory.getPurchase("unlock_de_vignetting");
            mBoughtDeVignetting = (deVignettingPurchase != null && verifyDeveloperPayload(deVignettingPurchase));
            
            updateBoughtItems();

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    protected void updateBoughtItems() {
        if (mBoughtHdMode || mBoughtSuperHdMode || mBoughtPortraitMode || mBoughtDeVignetting || mBoughtExposure) {
            sShowAds = false;
            sBoughtSomething = true;
            Debug.d("In app purchases found - No Ads will be shown");
        } else {
            sShowAds = true;
            sBoughtSomething = false;
            Debug.d("No in app purchases found - Ads will be shown");
        }
    }
    Object mSync = new Object();

    /**
     * Background thread that stores the best camera picture sizes, fetches online
     * notifications, then waits until the splash screen exits
     */
    Thread mChecksPolling = new Thread(new Runnable() {
        
        @Override
        public void run() {
            synchronized (mSync) {
                // Pick the best camera picture size for each resolution setting
                try {
                    Camera camera = Camera.open();
                    if (camera != null) {
                        try {
                            List<Camera.Size> pictureSizesList = camera.getParameters().getSupportedPictureSizes();
                            for (Camera.Size size : pictureSizesList) {
                                Debug.d("Supported Camera Picture Sizes:" + size.width + " " +
                                        size.height);
                            }
                            PhotafSettings settings = new PhotafSettings(SplashScreenActivity.this);
                            for (int i = 0; i < 3; i++) {
                                CameraResolution.PictureSize chosenSize = CameraResolution
                                        .findBestSize(pictureSizesList, i);
                                settings.setCameraResWidth(i, chosenSize.width);
                                settings.setCameraResHeight(i, chosenSize.height);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        camera.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Check if we have online notifications to display to the user
                sOnlineNotification = OnlineNotifications.getNotification(SplashScreenActivity.this);

                // Wait until the renderer has read the hardware info
                while (!mCheckedNvidia) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // Wait for the exit thread to notify this activity
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    private void exitSplash() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Stop the polling thread before leaving
                stopPollingThread();

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Create the Main Menu Activity
                        Intent mainMenuIntent = new Intent(SplashScreenActivity.this,
                                MainMenuActivity.class);

                        try {
                            startActivity(mainMenuIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Finish this Activity
                        if (!isFinishing())
                            finish();
                    }
                });

            }
        }).start();
    }

    private synchronized void stopPollingThread() {
        if (mChecksPolling != null) {
            synchronized (mSync) {
                // notify Camera Polling Thread
                mSync.notify();
            }
            try {
                mChecksPolling.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mChecksPolling = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        updateBoughtItems();
        
        // Send a message with delay
        mExitHandler.postDelayed(mExitRunnable, mSplashTime);
    }
}
