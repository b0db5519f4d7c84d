/*
 * Receives Google Cloud Messaging callbacks: it turns each incoming push message into a status-bar
 * notification that reopens the Unity player activity, and reports the device's registration id to
 * a server by form POST. onRegistered and onUnregistered each build a single "id" parameter and
 * hand it to post, which blocks until the response is read and only logs failures. projectId_ is
 * shared with GoogleCloudMessagingPlugin, which passes it to GCMRegistrar.register, so the sender
 * id used for registering and the one given to the base service come from the same field.
 */
package com.obvirio.charisodx;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Read by the constructor each time the service is created, and by GoogleCloudMessagingPlugin
	 * when it starts registration.
	 */
	public static String projectId_ = "YOUR_GCM_SENDER_ID";
	public static String urlRegister_	= "http://app.example/gcm/register/";
	public static String urlUnregister_	= "http://app.example/gcm/unregister/";
	private static AsyncTask<Void, Void, Void> asyncTask_ = null;

	public GCMIntentService() {
		super(projectId_);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCMIntentService", "onError() - "+errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Messages are shown only while a registration id is stored locally, so a message arriving
		// after unregistering, when the id is the empty string, is dropped without a notification.
		String reg = GCMRegistrar.getRegistrationId(getApplicationContext());
		if (reg.equals("") == false) {
			// A missing extra yields null, which leaves that part of the notification blank rather
			// than failing.
			String ticker = intent.getStringExtra("ticker");
			String title = intent.getStringExtra("title");
			String msg = intent.getStringExtra("message");
	        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        Notification notification = new Notification(R.drawable.app_icon, ticker, System.currentTimeMillis());
	        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
	        notificationIntent.setClassName("com.obvirio.charisodx", "com.unity3d.player.UnityPlayerActivity");
			// SINGLE_TOP reuses the player activity if it is already on top instead of stacking a
			// second copy when the notification is tapped.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
	        notification.setLatestEventInfo(getApplicationContext(), title, msg, contentIntent);
	        // Plain assignment replaces any default flags, leaving only auto-cancel, so the
	        // notification clears itself once tapped.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        // The fixed id 0 makes each new message replace the previous notification instead of
	        // adding another.
	        notificationManager.notify(0, notification);
		}
	}
	@Override
	protected void onRegistered(Context context, String reg) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		// The request body becomes the single form field id=<registration id>.
		args.add(new BasicNameValuePair("id", reg));
		post(urlRegister_, args);
	}

	@Override
	protected void onUnregistered(Context context, String reg) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair("id", reg));
		post(urlUnregister_, args);
	}
	
	/**
	 * Encodes args as a UTF-8 form body, sends it with a fresh client, then shuts that client
	 * down; exceptions are logged and never reach the caller.
	 */
	protected static void post(String url, ArrayList<NameValuePair> args) {
		String ret = null;

		HttpPost request = new HttpPost(url);
		try {
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			UrlEncodedFormEntity param = new UrlEncodedFormEntity(args, "UTF-8");
			request.setEntity(param);
		} catch (Exception e) {
			Log.d("GCMIntentService", e.toString());
			// A null request marks an encoding failure so that no network call is attempted.
			request = null;
		}
		if (request != null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// The handler returns the body decoded as UTF-8 for any status code, or null when
				// there is no entity or reading it throws.
				ret = httpClient.execute(request, new ResponseHandler<String>() {
					@Override
					public String handleResponse(HttpResponse response) {
						int status = response.getStatusLine().getStatusCode();
						if (status == HttpStatus.SC_OK) {
						}
						HttpEntity entity = response.getEntity();
						String body = null;
						if (entity != null) {
							try {
								body = EntityUtils.toString(entity, "UTF-8"); 
							} catch (Exception e) {
							}
						}
						return body;
					}
				});
			} catch (Exception e) {
				Log.d("GCMIntentService", e.toString());
			}
			// Runs whether or not execute threw, because that exception is caught above, so the
			// client's connections are released on both paths.
			httpClient.getConnectionManager().shutdown();
		}
		if (ret != null) {
			ret.length();
		}
	}
}
