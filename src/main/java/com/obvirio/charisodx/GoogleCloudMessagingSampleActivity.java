/*
 * Demo screen that wires four buttons to the push features: register with a consent dialog,
 * unregister, post a local test notification, and quit. Registration and unregistration go through
 * GoogleCloudMessagingPlugin, so their results appear later through GCMIntentService rather than
 * on this screen. The test button builds its notification directly, without a server message.
 */
package com.obvirio.charisodx;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class GoogleCloudMessagingSampleActivity extends Activity {
	/**
	 * Both strings are non-empty, which makes GoogleCloudMessagingPlugin.register show its consent
	 * dialog before registering.
	 */
	private static String dialogTitle_ = "このアプリはあなたにプッシュ通知を送信します";
	private static String dialogMessage_ = "通知を許可するとチャリ走DXからのお知らせを受け取ることができます。\n通知の設定はタイトル画面から変更できます。"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_cloud_messaging_sample);
		{
			Button button = (Button) findViewById(R.id.RegisterButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GoogleCloudMessagingPlugin.register(GoogleCloudMessagingSampleActivity.this, dialogTitle_, dialogMessage_);
				}
			});
		}
		{
			Button button = (Button) findViewById(R.id.UnregisterButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GoogleCloudMessagingPlugin.unregister(GoogleCloudMessagingSampleActivity.this);
				}
			});
		}
		{
			Button button = (Button) findViewById(R.id.NotifyButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Fixed sample strings that exercise the notification path without any push
					// message.
					String ticker = "ticker";
					String title = "title";
					String msg = "message";
			        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			        // Unlike GCMIntentService, no flags are set, so this notification stays after
			        // being tapped.
			        Notification notification = new Notification(android.R.drawable.btn_default, ticker, System.currentTimeMillis());
			        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			        notificationIntent.setClassName("com.obvirio.alchemypuzzle", "com.unity3d.player.UnityPlayerProxyActivity");
			        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
			        notification.setLatestEventInfo(GoogleCloudMessagingSampleActivity.this.getApplicationContext(), title, msg, contentIntent);
			        // Uses id 0, the same as GCMIntentService, so a test notification and a pushed
			        // one replace each other.
			        notificationManager.notify(0, notification);
				}
			});
		}
		{
			Button button = (Button) findViewById(R.id.QuitButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closes only this activity; any stored registration is left as it is.
					GoogleCloudMessagingSampleActivity.this.finish();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_google_cloud_messaging_sample, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

}
