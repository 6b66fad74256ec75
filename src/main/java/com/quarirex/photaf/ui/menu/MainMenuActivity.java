/*
 * Runs the app's main menu screen: it wires the menu buttons to new-capture, load, help, settings
 * and about actions, and shows server-supplied notification dialogs, a rating prompt and mediated
 * ads. A new capture goes through createNewPanoramaWithPermissionCheck, which asks for storage,
 * then camera, then location permission one step at a time; each grant re-enters that check
 * through onRequestPermissionsResult until createNewPanorama picks a free folder name and starts
 * the capture screen for a result. Returning from that screen runs onActivityResult, which either
 * asks for a rating or hands over to showAdDialog. Menu buttons are disabled whenever another
 * screen or dialog opens, and onResume or the dialog's own buttons enable them again. Dialogs are
 * managed by integer ids through showDialog and onCreateDialog.
 */
package com.quarirex.photaf.ui.menu;

import static com.quarirex.photaf.ui.splashscreen.SplashScreenActivity.sOnlineNotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivityPortrait;
import com.quarirex.photaf.ui.help.HelpActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.settings.Preferences;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.AdMediationHelper;
import com.quarirex.photaf.utils.PhotoStorage;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import obg1.Photaf.R;

public class MainMenuActivity extends Activity {
    /**
     * Codes passed as the request code of startActivityForResult and stored under actionCode in
     * the launch extras; only activityCodeNew is sent by the code here.
     */
    public static final int activityCodeNew = 1;
    public static final int activityCodeLoad = 2;
    public static final int activityCodeLoadFromWeb = 3;
    public static final int activityCodeHelp = 4;
    /**
     * Extras key under which the capture screen receives its action code; the folder name travels
     * alongside it under "FileName".
     */
    public final static String actionCode = "Action";
    /**
     * Request codes for ActivityCompat.requestPermissions; onRequestPermissionsResult switches on
     * them to tell which step of the permission chain just answered.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
    public static final int MY_PERMISSIONS_REQUEST_GPS = 12;

    /**
     * Looked up in init and toggled together by setButtonsClickable, so init must run before
     * onPause, onResume or any dialog callback touches them.
     */
    Button mButtonNew;
    Button mButtonLoad;
    ImageButton mButtonViewHelp;
    ImageButton mButtonSettings;
    ImageButton mButtonAbout;

    FadeImageView mFadeImageView;

    /**
     * Created lazily in onCreate; holds the persisted flags read here (asked-rate, last shown
     * dialog ids, geotagging, portrait mode, version code).
     */
    PhotafSettings mSettings = null;

    /**
     * Source of the random draws that decide whether the rating prompt or an ad is shown.
     */
    Random mRandom = new Random();

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Runs after any launched screen returns, whatever its request or result code, so every return
     * from capture is a chance to prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The rating prompt appears at most once: with a one-in-three draw (nextInt(3) returns 0,
        // 1 or 2) while the flag is unset, and the flag is saved before the dialog shows so it is
        // never asked again.
        if(!mSettings.getAskedRate() && (mRandom.nextInt(3) == 0)){
            mSettings.setAskedRate(true);
            showDialog(DIALOG_ASK_RATE);
        }else{
            // When the rating prompt is not chosen, the ad path runs instead; the version gate
            // keeps it off releases older than FROYO.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                showAdDialog();
            }
        }
    }

    /**
     * Sets up analytics, settings and the ad helper before the layout, then swaps in the upgrade
     * banner when ads are on, wires the buttons and finally offers the server notification.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Settings are only built when absent, so a value already assigned to the field is kept.
        if(mSettings == null){
            mSettings = new PhotafSettings(this);
        }
        // The helper is created and given onCreate here so that the later onStart, onPause,
        // onResume and onBackPressed forwards always have an instance.
        mAdMediationHelper = new AdMediationHelper(this, 0, "photaf");
        mAdMediationHelper.onCreate();
        setContentView(R.layout.menu);
        LinearLayout layout = (LinearLayout)findViewById(R.id.LayoutFade);

        mFadeImageView = (FadeImageView)findViewById(R.id.FadeImageView);
        // With ads on, the fade container's children are replaced by the inflated go_pro layout,
        // full width and centred.
        if(SplashScreenActivity.sShowAds)
        {
            layout.removeAllViews();

            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            View view2 = (View) li.inflate(R.layout.go_pro, null);
            layoutParams.gravity = Gravity.CENTER;
            layout.addView(view2, layoutParams);
            // The button is looked up through the activity only after addView, because before that
            // the inflated layout is not part of the content view and the lookup would find
            // nothing.
            Button bb = (Button)findViewById(R.id.buttonGoPro);
            bb.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the store listing given by the URL; setPackage restricts the
                        // intent to the store app, so no chooser is shown.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=obg1.PhotafPro"));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    }
                }
            );
        }

        // init must run first so the buttons exist before any dialog callback enables or disables
        // them.
        init();
        showAdFirstRunDialog();
    }

    /**
     * Shows the server-supplied notification dialog once per dialog id, comparing the id from
     * SplashScreenActivity with the last id saved in settings.
     */
    public void showAdFirstRunDialog (){
        if(sOnlineNotification != null){
            if(mSettings.getLastDialogId() != sOnlineNotification.dialogId){
                // The id is saved before the fields are checked, so a notification with any null
                // text or URL is still marked as seen and is never shown later.
                mSettings.setLastDialogId(sOnlineNotification.dialogId);
                if(sOnlineNotification.dialogTitle != null && sOnlineNotification.dialogMsg != null && sOnlineNotification.dialogOk != null && sOnlineNotification.dialogCancel != null && sOnlineNotification.url != null) {
                    // Posting defers building the dialog until the main thread's queue reaches it,
                    // so when called from onCreate the dialog is built after onCreate returns.
                    mHandler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                            builder.setTitle(sOnlineNotification.dialogTitle);
                            builder.setMessage(sOnlineNotification.dialogMsg);

                            builder.setPositiveButton(sOnlineNotification.dialogOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // An empty URL turns OK into a plain dismiss: no page is
                                    // opened and no event is logged.
                                    if (!sOnlineNotification.url.equals("")) {
                                        Intent viewIntent =
                                                new Intent("android.intent.action.VIEW",
                                                        Uri.parse(sOnlineNotification.url));
                                        startActivity(viewIntent);
                                        mFirebaseAnalytics.logEvent("firstRunAdOk", new Bundle());
                                    }
                                }
                            });

                            builder.setNegativeButton(sOnlineNotification.dialogCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mFirebaseAnalytics.logEvent("firstRunAdCancel", new Bundle());
                                }
                            });

                            builder.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds the
     * activity, the main thread.
     */
    Handler mHandler = new Handler();
    AdMediationHelper mAdMediationHelper;
    /**
     * Picks between a new server ad notification and a mediated ad; a notification whose id
     * differs from the saved one wins and suppresses the mediated ad on that call.
     */
    public void showAdDialog (){
        if(sOnlineNotification != null){
            // As in showAdFirstRunDialog, the new id is saved even when a null field means no
            // dialog and no mediated ad appear this time.
            if(mSettings.getLastDialogIdAd() != sOnlineNotification.dialogIdAd){
                mSettings.setLastDialogIdAd(sOnlineNotification.dialogIdAd);
                if(sOnlineNotification.dialogTitleAd != null && sOnlineNotification.dialogMsgAd != null && sOnlineNotification.dialogOkAd != null && sOnlineNotification.dialogCancelAd != null && sOnlineNotification.urlAd != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                            builder.setTitle(sOnlineNotification.dialogTitleAd);
                            builder.setMessage(sOnlineNotification.dialogMsgAd);

                            builder.setPositiveButton(sOnlineNotification.dialogOkAd, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Unlike the first-run dialog there is no empty-URL check
                                    // here, so OK always starts a view intent with urlAd.
                                    Intent viewIntent =
                                            new Intent("android.intent.action.VIEW", Uri.parse(sOnlineNotification.urlAd));
                                    startActivity(viewIntent);
                                    mFirebaseAnalytics.logEvent("adOk", new Bundle());
                                }
                            });

                            builder.setNegativeButton(sOnlineNotification.dialogCancelAd, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mFirebaseAnalytics.logEvent("adCancel", new Bundle());
                                }
                            });

                            builder.show();
                        }
                    });
                }
            }else {
                // Same notification already seen: with ads on, a coin flip (nextInt(2) == 0)
                // decides whether the mediation helper displays an ad.
                if (SplashScreenActivity.sShowAds && mRandom.nextInt(2) == 0) {
                    mAdMediationHelper.displayAds();
                }
            }
        }
        else{
            // No notification was received at all; the same coin flip applies.
            if (SplashScreenActivity.sShowAds && mRandom.nextInt(2) == 0) {
                mAdMediationHelper.displayAds();
            }
        }

    }

    /**
     * Disabling all five buttons while a screen or dialog is opening stops a second tap from
     * starting another one; onResume and the dialog buttons turn them back on.
     */
    private void setButtonsClickable (boolean aTrueOrFalse) {
        mButtonNew.setClickable(aTrueOrFalse);
        mButtonLoad.setClickable(aTrueOrFalse);
        mButtonViewHelp.setClickable(aTrueOrFalse);
        mButtonSettings.setClickable(aTrueOrFalse);
        mButtonAbout.setClickable(aTrueOrFalse);
    }

    /**
     * Binds the five menu buttons; every handler except New disables the buttons first and then
     * opens its target, while New leaves that to createNewPanorama.
     */
    private void init() {
        mButtonNew = (Button)findViewById(R.id.ButtonNew);
        mButtonLoad = (Button)findViewById(R.id.ButtonLoad);
        mButtonViewHelp = (ImageButton)findViewById(R.id.ButtonViewHelp);
        mButtonSettings = (ImageButton)findViewById(R.id.ButtonSettings);
        mButtonAbout = (ImageButton)findViewById(R.id.ButtonViewAbout);

        mButtonNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No disabling here, since the tap may only trigger a permission request;
                // createNewPanorama disables the buttons once a capture is really about to start.
                createNewPanoramaWithPermissionCheck();
            }
        });

        mButtonLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setButtonsClickable(false);
                Intent in = new Intent(MainMenuActivity.this, PanoramasActivity.class);
                startActivity(in);
            }
        });

        mButtonViewHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setButtonsClickable(false);
                Intent in = new Intent(MainMenuActivity.this, HelpActivity.class);
                startActivity(in);
            }
        });

        mButtonAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setButtonsClickable(false);
                // The about dialog re-enables the buttons from its own OK and cancel handlers, as
                // no onResume follows a dialog.
                showDialog(DIALOG_ABOUT);
            }
        });

        mButtonSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setButtonsClickable(false);
                Intent in = new Intent(MainMenuActivity.this, Preferences.class);
                startActivity(in);
            }
        });
    }

    /**
     * Walks the permission chain in a fixed order, storage, camera, then location when geotagging
     * is on, asking only for the first one missing; the callback calls back in here after each
     * grant, so one pass per grant moves the chain forward.
     */
    private void createNewPanoramaWithPermissionCheck() {
        // Runtime permissions only exist from M on; older releases go straight to
        // createNewPanorama.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both write and read storage must be granted for the chain to move past this step;
            // otherwise both are requested together below.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    } else {

                        // Location is only needed when geotagging is on; with it off, storage and
                        // camera are enough.
                        if (mSettings.getGeoTagging()) {
                            if (ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_GPS);
                            } else {
                                createNewPanorama();
                            }
                        } else {
                            createNewPanorama();
                        }
                    }


            } else {

                // Asks for both storage permissions in one request, answered under
                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

        }else{
            createNewPanorama();
        }

    }

    /**
     * Each case looks only at the first result; a grant re-runs the whole check, which re-tests
     * every permission, so a partly granted request just leads to another prompt, while a denial
     * ends the chain with a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // For this code the first result is the write permission, the first entry in the
            // requested array.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    createNewPanoramaWithPermissionCheck();

                } else {

                    Toast.makeText(MainMenuActivity.this, "Missing Write External Storage Permission!\nplease set permission manually", Toast.LENGTH_LONG).show();

                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    createNewPanoramaWithPermissionCheck();

                } else {

                    Toast.makeText(MainMenuActivity.this, "Missing Camera Permission!\nplease set permission manually", Toast.LENGTH_LONG).show();

                }
                return;

            }

            case MY_PERMISSIONS_REQUEST_GPS: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    createNewPanoramaWithPermissionCheck();
                } else {

                    Toast.makeText(MainMenuActivity.this, "Missing GPS Permission!\nplease set permission manually", Toast.LENGTH_LONG).show();

                }
                return;

            }
        }
    }

    /**
     * Builds a timestamped folder name, steps a number onto it until no folder of that name
     * exists, and starts the portrait or landscape capture screen with that name.
     */
    private void createNewPanorama (){
        int counter = 0;
        setButtonsClickable(false);
        // Example: at 14:05:09 on 3 March 2021 the pattern gives "Photaf-03-03-21_02-05-09"; hh is
        // the 12-hour field, so a morning and an afternoon start share a name.
        String name = "Photaf-"+new SimpleDateFormat("dd-MM-yy_hh-mm-ss").format(new Date());
        String nameWithNumber = name;
        // On a clash the counter is appended directly, giving name1, name2 and so on; after 20
        // tries the loop stops even if name20 exists, and canCreateFolder decides.
        while(PhotoStorage.folderExists(nameWithNumber) && counter < 20){
            counter++;
            nameWithNumber = name + counter;
        }
        // Buttons stay disabled on failure until the error dialog's OK or cancel enables them
        // again.
        if(nameWithNumber.equalsIgnoreCase("") || !PhotoStorage.canCreateFolder(nameWithNumber)){
            showDialog(DIALOG_CANT_CREATE_FILE);
        }
        else {
            final String folderNameF = nameWithNumber;
            // Posted so the keyboard is hidden and the screen started from the main queue after
            // the current click finishes.
            mHandler.post(new Runnable() {
                public void run() {
                    hideKeyboard();
                    Intent in;
                    if (mSettings.getPortraitMode())
                        in = new Intent(MainMenuActivity.this, NewPanoramaActivityPortrait.class);
                    else
                        in = new Intent(MainMenuActivity.this, NewPanoramaActivity.class);
                    Bundle bundle = new Bundle();
                    // The capture screen receives activityCodeNew under actionCode and the folder
                    // under "FileName"; the same code is used as the request code, so
                    // onActivityResult fires when it closes.
                    bundle.putInt(actionCode, activityCodeNew);
                    bundle.putString("FileName", folderNameF);
                    in.putExtras(bundle);
                    startActivityForResult(in, activityCodeNew);
                    mFirebaseAnalytics.logEvent("newPanorama",new Bundle());
                }
            });
        }
    }

    /**
     * The ad helper gets the back press only when ads are on; the activity then always finishes,
     * with no super call.
     */
    @Override
    public void onBackPressed() {
        if(SplashScreenActivity.sShowAds){
            mAdMediationHelper.onBackPressed();
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded so the ad helper follows the activity's visible lifecycle, alongside the
        // onPause and onResume forwards.
        mAdMediationHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the menu stops the stitching service as well.
        Intent in = new Intent(this, StitchingService.class);
        stopService(in);
    }

    /**
     * Stops the fade animation and locks the buttons while another screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mFadeImageView.stop();
        setButtonsClickable(false);
        mAdMediationHelper.onPause();
    }

    /**
     * Restarts the fade animation and unlocks the buttons; this is the usual point where buttons
     * disabled before a launch become usable again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFadeImageView.start();
        setButtonsClickable(true);
        mAdMediationHelper.onResume();
    }

    /**
     * Managed dialogs are built once by onCreateDialog and then reused, so this refreshes the
     * default name with the current time each time the new-capture dialog is shown again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_NEW_PANORAMA:
                EditText editTextFileName = (EditText)dialog.findViewById(R.id.EditTextFileName);
                editTextFileName.setText("Photaf-"+new SimpleDateFormat("dd-MM-yy_hh-mm-ss").format(new Date()));
                editTextFileName.selectAll();
                break;
        }
    }

    /**
     * Ids handed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    public final int DIALOG_LOAD = 1;
    public final int DIALOG_NEW_PANORAMA = 2;
    public final int DIALOG_FIRST_RUN = 3;
    public final int DIALOG_ABOUT = 4;
    public final int DIALOG_CANT_CREATE_FILE = 5;
    public final int DIALOG_ASK_RATE = 6;

    /**
     * Each case builds its dialog and also calls show on it before returning; ids not listed here
     * fall through to the platform default.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_LOAD:
                // m_ProgressDialog is kept in a field so setLoadDialogProgress can update it; its
                // message is whatever createLoadDialog last stored.
                m_ProgressDialog = new ProgressDialog(this);
                m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                m_ProgressDialog.setMessage(m_LoadMessage);
                m_ProgressDialog.setCancelable(false);
                m_ProgressDialog.show();
                return m_ProgressDialog;
            case DIALOG_NEW_PANORAMA:
                System.gc();

                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.photaf_new_dialog_title));
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                LinearLayout lay = (LinearLayout) inflater.inflate(R.layout.new_panorama, null);
                final EditText input = (EditText) lay.findViewById(R.id.EditTextFileName);
                
                builder.setIcon(R.drawable.icon_create);
                
                builder.setView(lay);

                input.setText(
                    "Photaf-"
                    +
                    new SimpleDateFormat("dd-MM-yy_hh-mm-ss").format(new Date()));
                input.selectAll();
                
                builder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The entered name is read when OK is pressed, not when the dialog is
                        // built.
                        final String folderName = input.getText().toString();
                        // Unlike createNewPanorama, an existing folder is rejected here instead of
                        // getting a number appended.
                        if(folderName.equalsIgnoreCase("") || PhotoStorage.folderExists(folderName) || !PhotoStorage.canCreateFolder(folderName)){
                            showDialog(DIALOG_CANT_CREATE_FILE);
                        }
                        else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    hideKeyboard();
                                    Intent in;
                                    if(mSettings.getPortraitMode())
                                        in = new Intent(MainMenuActivity.this, NewPanoramaActivityPortrait.class);
                                    else
                                        in = new Intent(MainMenuActivity.this, NewPanoramaActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt(actionCode, activityCodeNew);
                                    bundle.putString("FileName", folderName);
                                    in.putExtras(bundle);
                                    startActivityForResult(in, activityCodeNew);
                                }
                            });
                        }
                    }
                });

                // Cancel re-enables the buttons because no screen starts and no onResume follows.
                builder.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setButtonsClickable(true);
                    }
                });

                return builder.show();
            // OK on this dialog does not re-enable the buttons.
            case DIALOG_FIRST_RUN:
                builder = createFirstRunDialogBuilder(this);
                //dont enable buttons on the first run dialog
                return builder.show();
            case DIALOG_ABOUT:
                builder = createAboutDialogBuilder(this);
                return builder.show();
            case DIALOG_CANT_CREATE_FILE:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.photaf_new_error_dialog_title));
                builder.setMessage(getString(R.string.photaf_new_error_dialog));
                // Both OK and cancel enable the buttons again, which were disabled before the
                // failed folder check, so neither exit leaves the menu locked.
                builder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setButtonsClickable(true);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface aDialog) {
                        setButtonsClickable(true);
                    }
                });
                return builder.show();

            case DIALOG_ASK_RATE:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.photaf_dialog_rate_title));
                builder.setMessage(getString(R.string.photaf_dialog_rate)).setPositiveButton(getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent ;

                            // Opens the store listing given by the URL, pinned to the store app
                            // package.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=obg1.Photaf"));
                            intent.setPackage("com.android.vending");

                        startActivity(intent);
                        mFirebaseAnalytics.logEvent("ratePhotafOk", new Bundle());
                    }
                });
                builder.setNegativeButton(getString(R.string.photaf_no_thanks),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mFirebaseAnalytics.logEvent("ratePhotafCancel", new Bundle());
                    }
                });

                return builder.show();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Message for the next load dialog; createLoadDialog sets it before showDialog so
     * onCreateDialog can read it.
     */
    private String m_LoadMessage = "";
    ProgressDialog m_ProgressDialog = null;
    /**
     * Stores the message, then shows the managed load dialog; since managed dialogs are reused, a
     * new message only appears if hideLoadDialog removed the previous one.
     */
    public synchronized void createLoadDialog(String message) {
        m_LoadMessage = message;
        showDialog(DIALOG_LOAD);
    }

    /**
     * Progress updates before the first load dialog exists are ignored.
     */
    public synchronized void setLoadDialogProgress(int progress) {
        if(m_ProgressDialog != null)
            m_ProgressDialog.setProgress(progress);
    }

    /**
     * removeDialog discards the managed instance, so the next createLoadDialog builds a fresh
     * dialog that shows the new message.
     */
    public synchronized void hideLoadDialog() {
        removeDialog(DIALOG_LOAD);
    }

    /**
     * Builds the about dialog from the about layout: HTML text with the version appended, tappable
     * links, and OK and cancel handlers that enable the menu buttons again.
     */
    public AlertDialog.Builder createAboutDialogBuilder(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String versionCodeStr;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lay = (LinearLayout)inflater.inflate(R.layout.about,null);
        TextView text = (TextView)lay.findViewById(R.id.AboutText);
        // The cast means context must be an Activity.
        PhotafSettings aSettings = new PhotafSettings((Activity) context);
        int versionCode = aSettings.getVersionCode();

        String versionCodeAsString = Integer.toString(versionCode);
        versionCodeStr = versionCodeToString(versionCodeAsString);
        // Html.fromHtml turns the about string into spans, and LinkMovementMethod on the next line
        // makes any links in it respond to taps.
        text.setText(Html.fromHtml((String) context.getText(R.string.photaf_about) + "<br\\>" + getString(R.string.photaf_version) + versionCodeStr), TextView.BufferType.SPANNABLE);
        text.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(lay)
        .setCancelable(false)
        .setTitle(context.getString(R.string.photaf_about_title))
        .setIcon(R.drawable.menu_about)
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface aDialog) {
                       MainMenuActivity.this.setButtonsClickable(true);
                   }
               })
               .setPositiveButton(context.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       MainMenuActivity.this.setButtonsClickable(true);
                }
            });

        return builder;
    }

    // Turns a version code such as 123 into "1.2.3"
    private static String versionCodeToString(String versionCode) {
        // Splits the decimal digits arithmetically; for example 1045 gives major 10, rest 45,
        // minor 4, patch 5, so "10.4.5".
        int versionCodeInt = Integer.parseInt(versionCode);
        int major = versionCodeInt/100;
        int rest = versionCodeInt - major*100;
        int minor = rest/10;
        rest = rest - minor*10;
        return Integer.toString(major) + "." + Integer.toString(minor) + "." + Integer.toString(rest);
    }

    /**
     * Static builder for the first-run notice, so other screens can show it too; it cannot be
     * cancelled, and OK only dismisses it.
     */
    public static AlertDialog.Builder createFirstRunDialogBuilder(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.photaf_first_run)).setIcon(R.drawable.menu_about).setCancelable(false).setTitle(context.getString(R.string.photaf_first_run_title)).setPositiveButton(context.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder;
    }

    /**
     * Hides the soft keyboard using the focused view's window token, doing nothing when no view
     * has focus.
     */
    protected void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus is tested before use because the window token comes from the focused
            // view; any exception is printed and swallowed, so the caller carries on.
            if(getCurrentFocus()!=null)
            {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
