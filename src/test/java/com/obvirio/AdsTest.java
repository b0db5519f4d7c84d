package com.obvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.midarex.DTViewConfig;
import com.obvirio.charisodx.R;
import com.midarex.MidaRexAd;
import com.obvirio.captureplugin.CapturePlugin;
import com.obvirio.captureplugin.CapturePluginView;
import com.obvirio.captureplugin.CaptureSampleActivity;
import com.obvirio.fluctplugin.AgdxPlugin;
import com.obvirio.fluctplugin.AgdxPluginView;
import com.obvirio.fluctplugin.FluctPluginView;
import com.obvirio.fluctplugin.FluctSampleActivity;
import com.obvirio.fluctplugin.FluctWebViewPluginView;
import com.obvirio.houseadiconplugin.HouseAdIconPluginView;
import com.obvirio.houseadiconplugin.HouseAdIconSampleActivity;
import com.obvirio.interstitialplugin.InterstitialPlugin;
import com.obvirio.metapsplugin.CyvenorSampleActivity;
import com.unity3d.player.UnityPlayer;

import jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity;
import server.HouseAdServer;
import server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	static {
		StandIns.start();
	}

	private static int apids_;
	private Activity game_;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		game_ = Robolectric.buildActivity(CharisoDx2Activity.class).setup().get();
	}

	/** Lets the background loads and the animations finish. */
	private static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	private static <T extends View> T first(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type).get(0);
	}

	private static int bannerWidth(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String newApid() throws Exception {
		String apid = "apid" + (++apids_);
		HouseAdServer.addArchive(apid, 300, 50, "http://ads.example/first");
		HouseAdServer.addArchive(apid, 310, 50, "market://details?id=com.example.second");
		return apid;
	}

	@Test
	public void captureShowsEachArchiveInTurnAndATapOpensItsLink() throws Exception {
		HouseAdServer.addArchive("YOUR_APID", 320, 50, "http://ads.example/capture");
		Activity sample = Robolectric.buildActivity(CaptureSampleActivity.class).setup().get();
		sample.findViewById(R.id.OpenCaptureButton).performClick();
		settle();
		CapturePluginView banner = first(sample, CapturePluginView.class);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(320, bannerWidth(banner));
		tap(banner);
		settle();
		assertEquals("http://ads.example/capture",
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		sample.findViewById(R.id.CloseCaptureButton).performClick();
		settle();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		String apid = newApid();
		assertEquals(300, openCapture(apid));
		assertEquals(310, openCapture(apid));
	}

	/** Opens the capture banner of apid on a new screen, and returns the banner's width. */
	private static int openCapture(String apid) throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		CapturePlugin.add(screen);
		CapturePlugin.open(screen, apid, Gravity.TOP | Gravity.LEFT);
		settle();
		CapturePluginView banner = first(screen, CapturePluginView.class);
		return banner.getVisibility() == View.VISIBLE ? bannerWidth(banner) : 0;
	}

	@Test
	public void archiveCounterFallsBackToTheFirstAndSkipsIncompleteArchives() throws Exception {
		String apid = newApid();
		HouseAdServer.addArchive(apid, 330, 50, null);
		assertEquals(300, openCapture(apid));
		assertEquals(310, openCapture(apid));
		// 03 has no link file: it is skipped, and the next open falls back to 01
		assertEquals(300, openCapture(apid));
		assertEquals(310, openCapture(apid));
	}

	@Test
	public void agdxBannerAndCaptureOpenAndClose() throws Exception {
		String apid = newApid();
		AgdxPlugin.add(game_);
		AgdxPlugin.open(game_, apid, Gravity.BOTTOM);
		settle();
		AgdxPluginView banner = first(game_, AgdxPluginView.class);
		assertEquals(View.VISIBLE, banner.getVisibility());
		AgdxPlugin.close(game_);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		AgdxPlugin.addcap(game_);
		AgdxPlugin.opencap(game_, apid, Gravity.TOP);
		settle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		AgdxPlugin.closecap(game_);
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void houseAdIconsShowTheirOwnArchives() throws Exception {
		HouseAdServer.addArchive("YOUR_APP_ID", 100, 100, "http://ads.example/icon1");
		HouseAdServer.addArchive("YOUR_APP_ID", 110, 100, "http://ads.example/icon2");
		HouseAdServer.addArchive("YOUR_APP_ID", 120, 100, "http://ads.example/icon3");
		Activity sample = Robolectric.buildActivity(HouseAdIconSampleActivity.class).setup().get();
		sample.findViewById(R.id.OpenCaptureButton).performClick();
		settle();
		List<HouseAdIconPluginView> icons = find(sample.getWindow().getDecorView(), HouseAdIconPluginView.class);
		assertEquals(3, icons.size());
		List<Integer> widths = new ArrayList<Integer>();
		for (HouseAdIconPluginView icon : icons) {
			assertEquals(View.VISIBLE, icon.getVisibility());
			widths.add(bannerWidth(icon));
		}
		assertTrue(widths.containsAll(java.util.Arrays.asList(100, 110, 120)));
		// a device with a browser, but not the one the icon names, opens the tapped link in it
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		ShadowPackageManager packages = Shadows.shadowOf(sample.getPackageManager());
		packages.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addDataScheme("http");
		packages.addIntentFilterForActivity(browser, web);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(icons.get(0));
		settle();
		assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
				.startsWith("http://ads.example/icon"));
		sample.findViewById(R.id.CloseCaptureButton).performClick();
		settle();
		assertEquals(View.INVISIBLE, icons.get(0).getVisibility());
	}

	@Test
	public void fluctBannerOpensAndClosesAndItsWebViewLoadsPages() throws Exception {
		Activity sample = Robolectric.buildActivity(FluctSampleActivity.class).setup().get();
		FluctPluginView banner = first(sample, FluctPluginView.class);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		sample.findViewById(R.id.OpenRectangleButton).performClick();
		settle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		sample.findViewById(R.id.CloseBannerButton).performClick();
		settle();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		FluctWebViewPluginView remote = new FluctWebViewPluginView(game_, "https://ads.example/page.html", null);
		assertEquals("https://ads.example/page.html", Shadows.shadowOf(remote).getLastLoadedUrl());
		FluctWebViewPluginView local = new FluctWebViewPluginView(game_, "file:///android_asset/missing.html", null);
		settle();
		assertEquals("file:///android_asset/", Shadows.shadowOf(local).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void interstitialIsShownAndReloadedAfterResult() throws Exception {
		Settings.System.putInt(game_.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		InterstitialPlugin.add(game_, "unit", "result");
		settle();
		InterstitialPlugin.open(game_, "unit", "result");
		settle();
		// the user's own auto-rotate setting is back after the ad
		assertEquals(1, Settings.System.getInt(game_.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void cyvenorSampleShowsExchangerAndMidaRexIcons() throws Exception {
		CyvenorSampleActivity sample = Robolectric.buildActivity(CyvenorSampleActivity.class).setup().get();
		settle();
		sample.findViewById(R.id.OpenRectangleButton).performClick();
		sample.findViewById(R.id.OpenBannerButton).performClick();
		settle();
		View content = sample.findViewById(android.R.id.content);
		assertEquals(3, count(content, "MidaRex icon"));
		assertEquals(1, count(content, "exchanger"));
		com.obvirio.metapsplugin.CyvenorPlugin.close(sample, "midarex");
		settle();
		assertEquals(0, count(content, "MidaRex icon"));
	}

	private static int count(View view, String description) {
		int n = view.getContentDescription() != null && view.getContentDescription().toString().startsWith(description) ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			n += count(((ViewGroup) view).getChildAt(i), description);
		}
		return n;
	}

	@Test
	public void exchangerWrapperReportsToUnity() {
		com.cyvenor.UnityWrapper.setHandlerName("Ex");
		com.cyvenor.UnityWrapper.start("app", 1, true);
		com.cyvenor.UnityWrapper.showFullScreen(true, false);
		com.cyvenor.UnityWrapper.dismissFullScreen();
		com.cyvenor.UnityWrapper.showFinishScreen(true, true);
		com.cyvenor.UnityWrapper.dismissFinishScreen();
		com.cyvenor.UnityWrapper.showPrelude(true, "{}");
		com.cyvenor.UnityWrapper.dismissPrelude();
		assertEquals("[Ex.ExchangerListenerOnStartWaiting(), Ex.ExchangerListenerOnShow(), Ex.ExchangerListenerOnDismiss(0),"
				+ " Ex.ExchangerListenerOnShow(), Ex.ExchangerListenerOnDismiss(0), Ex.ExchangerListenerOnShow(),"
				+ " Ex.ExchangerListenerOnDismiss(0)]", UnityPlayer.messages.toString());
	}

	@Test
	public void midaRexWrapperPlacesViewsAndReportsAds() throws Exception {
		com.midarex.UnityWrapper.setHandlerName("Mx");
		com.midarex.UnityWrapper.start("code", "{\"iconNumber\":2,\"iconPosition\":\"top-right\",\"adNumber\":2}", false);
		com.midarex.UnityWrapper.showIcon("{\"iconSize\":40}");
		View icons = (View) find(game_.findViewById(android.R.id.content), View.class).stream()
				.filter(v -> "MidaRex icon 1".equals(String.valueOf(v.getContentDescription()))).findFirst().get().getParent();
		View row = (View) icons.getParent();
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) icons.getLayoutParams()).gravity);
		assertEquals(2, ((ViewGroup) icons).getChildCount());
		com.midarex.UnityWrapper.changeIconPosition("bottom-left");
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) icons.getLayoutParams()).gravity);
		com.midarex.UnityWrapper.makeIconVisible(false);
		assertEquals(View.INVISIBLE, row.getVisibility());
		com.midarex.UnityWrapper.dismissIcon();
		assertNull(row.getParent());

		com.midarex.UnityWrapper.showBanner(4, "{\"bannerPosition\":\"top\"}");
		com.midarex.UnityWrapper.refreshBanner(4);
		com.midarex.UnityWrapper.dismissBanner(4);
		assertEquals(0, count(game_.findViewById(android.R.id.content), "LargeBanner"));

		com.midarex.UnityWrapper.showFinishScreen(true, true);
		com.midarex.UnityWrapper.dismissFullScreen(true);
		com.midarex.UnityWrapper.getAds(13, "{}");
		assertEquals("Mx.MidaRexListenerOnShow()", UnityPlayer.messages.get(0));
		assertEquals("Mx.MidaRexListenerOnDismiss(0)", UnityPlayer.messages.get(1));
		String ads = UnityPlayer.messages.get(2);
		assertTrue(ads.startsWith("Mx.MidaRexListenerOnReceiveAds([{"));
		List<MidaRexAd> list = com.midarex.UnityWrapper.buildListAdFromJson(ads.substring(ads.indexOf('['), ads.length() - 1));
		assertEquals(2, list.size());

		com.midarex.UnityWrapper.tapAds("market://details?id=com.midarex.ad1", 1, "com.midarex.ad1", "i", 1, "");
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.midarex.ad1", opened.getDataString());
		assertTrue(com.midarex.UnityWrapper.buildListAdFromJson("not json").isEmpty());
	}

	@Test
	public void viewConfigReadsEachTypesKeysAndPositions() {
		DTViewConfig defaults = new DTViewConfig();
		defaults.setFromJSONString(0, "{\"iconNumber\":4,\"bannerPosition\":\"top-left\",\"adNumber\":6,\"fullScreenOrientation\":1}");
		DTViewConfig icon = new DTViewConfig(defaults);
		icon.setFromJSONString(1, "{\"iconNumber\":2,\"adNumber\":9,\"iconPosition\":49}");
		assertEquals(2, icon.getIconNumber());
		assertEquals(6, icon.getAdNumber());
		assertEquals(49, icon.getIconPosition());
		assertEquals(4, defaults.getIconNumber());
		assertEquals(1, icon.getFullScreenOrientation());
		assertEquals(Gravity.TOP | Gravity.LEFT, icon.getBannerPosition());

		DTViewConfig banner = new DTViewConfig(defaults);
		banner.setFromJSONString(5, "{\"bannerFitScreenWidth\":true,\"iconNumber\":8}");
		assertTrue(banner.isBannerFitScreenWidth());
		assertEquals(4, banner.getIconNumber());
		banner.setFromJSONString(5, "{broken");
		assertTrue(banner.isBannerFitScreenWidth());

		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, DTViewConfig.decodePositionFromString("BOTTOM_RIGHT"));
		assertEquals(Gravity.CENTER, DTViewConfig.decodePositionFromString("center"));
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, DTViewConfig.decodePositionFromString("top"));
		assertEquals(83, DTViewConfig.decodePositionFromString("83"));
		assertNotNull(defaults);
		assertFalse(new DTViewConfig().isBannerFitScreenWidth());
	}
}
