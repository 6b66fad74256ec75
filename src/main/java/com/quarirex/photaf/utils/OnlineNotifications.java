/*
 * Asks a server whether to show a notification dialog and turns its JSON answer into an
 * OnlineNotification. getNotification builds a GET query from the purchase flags on
 * SplashScreenActivity, the last dialog id from PhotafSettings and the ANDROID_ID cached by
 * getDeviceUniqueId. It then makes a blocking request on the calling thread, with a 3 s connect
 * timeout and a 5 s read timeout. A network failure, a missing body, bad or incomplete JSON, or a
 * dialogId that is not positive all yield null. The ad part is filled only when all six ad keys
 * are present and dialogIdAd is positive.
 */
package com.quarirex.photaf.utils;

import android.content.Context;
import android.provider.Settings;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OnlineNotifications {
	
	/**
	 * Holds the ANDROID_ID after the first successful read; while it is null, each call queries
	 * the system setting again.
	 */
	static String sUUID = null;
	
	/**
	 * Plain result holder; a dialogIdAd of -1 and null ad strings mean the response carried no ad
	 * dialog.
	 */
	static public class OnlineNotification {
		
		public int dialogId;
		public String dialogTitle;
		public String dialogMsg;
		public String dialogOk;
		public String dialogCancel = null;
		public String url = null;
		
		public int usePontiflex = 1;
		
		public int dialogIdAd = -1;
		public String dialogTitleAd = null;
		public String dialogMsgAd = null;
		public String dialogOkAd = null;
		public String dialogCancelAd = null;
		public String urlAd = null;
	}
	
	
	/**
	 * If reading the setting throws, this returns null and tries again on the next call.
	 */
	public static String getDeviceUniqueId(Context appContext) {
		if( sUUID != null )
			return sUUID;
		
	    try {
	    	String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			sUUID = androidId;
	    }
	    catch (Exception e) { e.printStackTrace(); }
	    
		return sUUID;
	}
	
	
	public static OnlineNotification getNotification(Context context) {
		OnlineNotification ret = null;
		
		HttpClient httpclient = null;
		
		try {
			
			String uuid = getDeviceUniqueId(context);
			
			PhotafSettings settings = new PhotafSettings(context);
			
			int lastDialogId = settings.getLastDialogId();

			Debug.d("Device UUID:" + uuid);
		
	        String url = settings.getServerAddress() + "/notifications.php?mBoughtHdMode=" + SplashScreenActivity.mBoughtHdMode + "&mBoughtPortraitMode="+SplashScreenActivity.mBoughtPortraitMode + "&mBoughtSuperHdMode="+SplashScreenActivity.mBoughtSuperHdMode+ "&lastDialogId="+lastDialogId+"&uuid="+uuid;


			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			

	    	httpclient = new DefaultHttpClient(httpParameters);
	    	HttpGet httpget = new HttpGet(url);
	    	
	    	HttpResponse response = null;
	    	// execute blocks until a response or a timeout; a timeout or I/O error jumps to the
	    	// outer catch, so null is returned.
	    	response = httpclient.execute(httpget);
	    
	    	
		    HttpEntity resEntity = response.getEntity();

		    if (resEntity != null) {  
	    
		    	String responseStr = EntityUtils.toString(resEntity);
		    	Debug.v("RESPONSE: " + responseStr);
		    	
		    	try {
		    		JSONObject json = new JSONObject(responseStr);
		    		
		    		// length counts every key, so this is only a rough check. If any of the six
		    		// required keys below is missing, getInt or getString throws JSONException,
		    		// the inner catch prints it, and ret stays null.
		    		if( json.length() >= 6 ) {
			    		int dialogId = json.getInt("dialogId");
			    		String dialogTitle = json.getString("dialogTitle" );
			    		String dialogMsg = json.getString("dialogMsg" );
			    		String dialogOk = json.getString("dialogOk" );
			    		String dialogCancel = json.getString("dialogCancel");
			    		String urlStr = json.getString("url");
			    		
			    		int usePontiflex = 1; // by default show the pontiflex ad
			    		if( json.has("usePontiflex") )
			    			usePontiflex = json.getInt("usePontiflex");

			    		String dialogTitleAd = null;
			    		String dialogMsgAd = null;
			    		String dialogOkAd = null;
			    		String dialogCancelAd = null;
			    		String urlAd = null;
			    		int dialogIdAd = -1;
			    		
			    		// Ad fields are read only when all six keys exist; if any one is missing,
			    		// they keep their defaults.
			    		if( json.has("dialogTitleAd") && json.has("dialogMsgAd") && json.has("dialogOkAd") && json.has("dialogCancelAd") && json.has("urlAd") && json.has("dialogIdAd") ) { 
				    		dialogTitleAd = json.getString("dialogTitleAd" );
				    		dialogMsgAd = json.getString("dialogMsgAd" );
				    		dialogOkAd = json.getString("dialogOkAd" );
				    		dialogCancelAd = json.getString("dialogCancelAd");
				    		urlAd = json.getString("urlAd");
				    		dialogIdAd = json.getInt("dialogIdAd");
			    		}
			    		
			    		
			    		// A dialogId of zero or less means no dialog, and null is returned even if
			    		// ad fields were read.
			    		if( dialogId > 0 ) {
			    			ret = new OnlineNotification();
			    			
			    			ret.dialogId = dialogId;
			    			ret.dialogTitle = dialogTitle;
			    			ret.dialogMsg = dialogMsg;
			    			ret.dialogOk = dialogOk;
			    			ret.usePontiflex = usePontiflex;
			    			
			    			ret.dialogCancel = dialogCancel;
			    			ret.url = urlStr;
			    			
			    			if( dialogIdAd>0 ) {
				    			ret.dialogIdAd = dialogIdAd;
			    				ret.dialogTitleAd = dialogTitleAd;
			    				ret.dialogMsgAd = dialogMsgAd;
			    				ret.dialogOkAd = dialogOkAd;
			    				ret.dialogCancelAd = dialogCancelAd;
			    				ret.urlAd = urlAd;
			    			}
			    			
			    		}
		    		}
		    	}
		    	catch (Exception e) { e.printStackTrace(); }
		    	
		    	// Runs after the inner catch, so the body is consumed whether or not parsing
		    	// succeeded.
		    	resEntity.consumeContent();
		    }

		    // Shuts down the client's connections; a failure here is printed and does not change
		    // the returned result.
		    try { httpclient.getConnectionManager().shutdown(); }
		    catch (Exception e) { e.printStackTrace(); }
		    
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
}
