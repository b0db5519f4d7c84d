package com.obvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.obvirio.charisodx.GoogleCloudMessagingPlugin;
import com.obvirio.charisodx.GoogleCloudMessagingSampleActivity;
import com.obvirio.charisodx.R;
import com.obvirio.socialplugin.SocialPlugin;
import com.obvirio.socialplugin.SocialPluginWebView;

import example.UnityExample;
import jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity;
import jp.co.obsavel.googleanalyticsunityplugin.GoogleAnalyticsUtils;
import jp.co.obsavel.twitterutils.TwitterUtils;
import server.AppServer;
import server.StandIns;
import server.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class SocialPushTest {
	static {
		StandIns.start();
	}

	private Activity game_;

	@Before
	public void setUp() {
		game_ = Robolectric.buildActivity(CharisoDx2Activity.class).setup().get();
	}

	private static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			UnityExample.runStartedServices();
			Thread.sleep(20);
		}
	}

	private String token() {
		return game_.getSharedPreferences("social", Context.MODE_PRIVATE).getString("oauth_token", "");
	}

	private WebView webView() {
		return find(game_.getWindow().getDecorView());
	}

	private static WebView find(android.view.View view) {
		if (view instanceof SocialPluginWebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void socialPluginLogsInThroughTheWebViewPostsAndLogsOut() throws Exception {
		TwitterServer.setUser(9001, "Social");
		TwitterServer.registerApp("ckey", "charisodx://twitter");
		SocialPlugin.twitterLogin(game_, "ckey", "csecret", "charisodx://twitter", "social");
		settle();
		WebView web = webView();
		String page = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(page.contains("/oauth/authenticate?oauth_token="));
		HttpURLConnection browser = (HttpURLConnection) new URL(page).openConnection();
		browser.setInstanceFollowRedirects(false);
		assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browser.getHeaderField("Location")));
		settle();
		assertTrue(token().startsWith("9001-"));
		assertNull(webView());

		SocialPlugin.twitterPost(game_, "ckey", "csecret", "Hello Twitter", "social");
		settle();
		assertTrue(TwitterServer.statuses().contains("Hello Twitter"));
		SocialPlugin.twitterLogout(game_, "ckey", "csecret", "social");
		settle();
		assertEquals("", token());

		SocialPlugin.twitterLogin(game_, "ckey", "csecret", "charisodx://twitter", "social");
		settle();
		((android.view.ViewGroup) webView().getParent()).getChildAt(1).performClick();
		settle();
		assertNull(webView());
		assertEquals("", token());
	}

	@Test
	public void pushRegistersWithAndWithoutTheDialogAndUnregisters() throws Exception {
		assertFalse(GoogleCloudMessagingPlugin.isRegistered(game_));
		GoogleCloudMessagingPlugin.register(game_, "Push", "Allow?");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(GoogleCloudMessagingPlugin.isRegistered(game_));

		GoogleCloudMessagingPlugin.register(game_, "Push", "Allow?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(GoogleCloudMessagingPlugin.isRegistered(game_));
		String id = com.google.android.gcm.GCMRegistrar.getRegistrationId(game_);
		assertTrue(AppServer.registrations().contains(id));

		GoogleCloudMessagingPlugin.unregister(game_);
		settle();
		assertFalse(GoogleCloudMessagingPlugin.isRegistered(game_));
		assertFalse(AppServer.registrations().contains(id));
		GoogleCloudMessagingPlugin.register(game_, null, null);
		settle();
		assertTrue(GoogleCloudMessagingPlugin.isRegistered(game_));
	}

	private static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE);
		return Shadows.shadowOf(manager).getNotification(id);
	}

	@Test
	public void pushMessageBecomesANotificationOnlyWhenRegistered() throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("title", "News").putExtra("message", "New stage").putExtra("ticker", "tick");
		game_.sendBroadcast(message);
		settle();
		assertNull(notification(0));

		GoogleCloudMessagingPlugin.register(game_, "", "");
		settle();
		game_.sendBroadcast(message);
		settle();
		Notification posted = notification(0);
		assertEquals("News", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New stage", posted.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals("com.unity3d.player.UnityPlayerActivity",
				game_.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
	}

	@Test
	public void sampleScreenRegistersAndNotifies() throws Exception {
		GoogleCloudMessagingSampleActivity sample = Robolectric.buildActivity(GoogleCloudMessagingSampleActivity.class)
				.setup().get();
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(sample);
		assertTrue(sample.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		sample.findViewById(R.id.NotifyButton).performClick();
		assertEquals("message", notification(0).extras.getString(Notification.EXTRA_TEXT));
		sample.findViewById(R.id.RegisterButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(GoogleCloudMessagingPlugin.isRegistered(sample));
		sample.findViewById(R.id.UnregisterButton).performClick();
		settle();
		assertFalse(GoogleCloudMessagingPlugin.isRegistered(sample));
		sample.findViewById(R.id.QuitButton).performClick();
		assertTrue(sample.isFinishing());
	}

	@Test
	public void twitterUtilsSharesThroughTheTwitterAppWhenInstalled() {
		assertEquals(-1, TwitterUtils.Post(game_, "Cleared!", "http://ads.example", "/tmp/shot.png"));

		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
		Shadows.shadowOf(game_.getPackageManager()).addResolveInfoForIntent(share, twitter);
		assertEquals(0, TwitterUtils.Post(game_, "Cleared!", "http://ads.example", "/tmp/shot.png"));
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.twitter.android.PostActivity", started.getComponent().getClassName());
		assertEquals("Cleared!\nhttp://ads.example", started.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(TwitterUtils.GetImageDirectoryPath().endsWith("Pictures"));
	}

	@Test
	public void analyticsBuildsScreenAndEventHits() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(game_);
		int before = analytics.hits().size();
		GoogleAnalyticsUtils.setTrackingId("UA-1-1");
		GoogleAnalyticsUtils.sendScreen("Title");
		GoogleAnalyticsUtils.sendEvent("play", "start", "stage1", 3);
		Map<String, String> screen = analytics.hits().get(before);
		assertEquals("appview", screen.get("&t"));
		assertEquals("Title", screen.get("&cd"));
		assertEquals("UA-1-1", screen.get("&tid"));
		Map<String, String> event = analytics.hits().get(before + 1);
		assertEquals("event", event.get("&t"));
		assertEquals("stage1", event.get("&el"));
		assertEquals("3", event.get("&ev"));

		GoogleAnalyticsUtils.setDryRun(true);
		GoogleAnalyticsUtils.sendScreen("Result");
		assertEquals(before + 2, analytics.hits().size());
		GoogleAnalyticsUtils.setDryRun(false);
		GoogleAnalyticsUtils.setLogLevel(2);
		assertEquals(Logger.LogLevel.VERBOSE, analytics.getLogger().getLogLevel());
		GoogleAnalyticsUtils.setLogLevel(9);
		assertEquals(Logger.LogLevel.WARNING, analytics.getLogger().getLogLevel());
	}
}
