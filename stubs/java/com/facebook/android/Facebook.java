// Stand-in for the legacy Facebook SDK (com.facebook.android.Facebook), the sign-in service the
// share screen uses. Nothing leaves the device: sign-in completes locally with a new access
// token, "me" answers a local user, and the feed dialog is a plain dialog whose Share answers a
// post_id, Skip answers no post_id, and Cancel cancels.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

	/** Sessions last 60 days, as a long-lived token does. */
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;
	private static final String USER_ID = "100000000000001";

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private DialogListener mPendingSignIn = null;
	private int mPostCount = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Signs in for the app; the listener gets the new token once the sign-in completes. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mPendingSignIn = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				completeSignIn();
			}
		});
	}

	/** The result of a sign-in screen: completes a sign-in still waiting for it. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		completeSignIn();
	}

	private void completeSignIn() {
		DialogListener listener = mPendingSignIn;
		mPendingSignIn = null;
		if (listener == null)
			return;
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	/** A Graph request; "me" answers the signed-in user as JSON. */
	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!isSessionValid())
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token is required\"}}";
		if (graphPath.equals("me"))
			return "{\"id\":\"" + USER_ID + "\",\"name\":\"Photaf user\"}";
		return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request: " + graphPath + "\"}}";
	}

	/** Shows the dialog for action (here the feed): name and link of the post and its choices. */
	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
		if (!isSessionValid()) {
			listener.onError(new DialogError("Not signed in"));
			return;
		}
		new AlertDialog.Builder(context)
		.setTitle(action)
		.setMessage(parameters.getString("name", "") + "\n" + parameters.getString("link", ""))
		.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle values = new Bundle();
				values.putString("post_id", USER_ID + "_" + (++mPostCount));
				listener.onComplete(values);
			}
		})
		.setNeutralButton("Skip", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onComplete(new Bundle());
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		})
		.show();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** A token that has not expired; an expiry of 0 never expires. */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}
}
