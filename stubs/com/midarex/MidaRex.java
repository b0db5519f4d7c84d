// Stand-in for the MidaRex ad SDK (com.midarex), an ad network that is not rebuilt here.
// Full and finish screens, icons and banners are overlay views of one solid colour each on the
// activity, placed at their gravity; lists of ads are placeholders. Listeners hear each step.
package com.midarex;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MidaRex {
	public static final int CAUSE_NOT_STARTED = 1;
	static Activity activity;
	private static String applicationCode;
	private static int iconNumber = 1;
	private static int iconSize = 60;
	private static int iconPosition = Gravity.BOTTOM | Gravity.LEFT;
	/** overlay of each kind (Icon, Banner...), and what shows it again on refresh */
	private static final Map<Class<?>, View> overlays = new HashMap<Class<?>, View>();
	private static final Map<Class<?>, Runnable> shows = new HashMap<Class<?>, Runnable>();
	/** placeholder colours: full screen, finish screen, icons (two, in turn), banner, large, landscape */
	private static final int[] colors = { Color.rgb(0x28, 0x35, 0x93), Color.rgb(0xad, 0x14, 0x57),
			Color.rgb(0x55, 0x8b, 0x2f), Color.rgb(0xf9, 0xa8, 0x25), Color.rgb(0x4e, 0x34, 0x2e),
			Color.rgb(0x00, 0x69, 0x5c), Color.rgb(0x37, 0x47, 0x4f) };

	public static class Starter {
		private final Activity starter;
		private final String code;

		public Starter(Activity activity, String applicationCode) {
			starter = activity;
			code = applicationCode;
		}

		public Starter setFullScreenOrientation(int orientation) {
			return this;
		}

		public Starter setIconNumber(int number) {
			iconNumber = number;
			return this;
		}

		public Starter setIconOrientation(int orientation) {
			return this;
		}

		public Starter setIconPosition(int position) {
			iconPosition = position;
			return this;
		}

		public Starter setIconSize(int size) {
			iconSize = size;
			return this;
		}

		public Starter setTestMode(boolean testMode) {
			return this;
		}

		public void start() {
			activity = starter;
			applicationCode = code;
		}
	}

	private static void overlay(Class<?> kind, Activity host, View view, int gravity, Runnable show) {
		dismiss(kind);
		FrameLayout frame = new FrameLayout(host);
		frame.addView(view, new FrameLayout.LayoutParams(view.getLayoutParams() == null ? ViewGroup.LayoutParams.MATCH_PARENT
				: view.getLayoutParams().width, view.getLayoutParams() == null ? ViewGroup.LayoutParams.MATCH_PARENT
				: view.getLayoutParams().height, gravity));
		host.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlays.put(kind, frame);
		shows.put(kind, show);
	}

	private static boolean dismiss(Class<?> kind) {
		View frame = overlays.remove(kind);
		if (frame != null) {
			((ViewGroup) frame.getParent()).removeView(frame);
		}
		return frame != null;
	}

	private static void visible(Class<?> kind, boolean visible) {
		if (overlays.containsKey(kind)) {
			overlays.get(kind).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private static void position(Class<?> kind, int gravity) {
		if (overlays.containsKey(kind)) {
			View view = ((ViewGroup) overlays.get(kind)).getChildAt(0);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.gravity = gravity;
			view.setLayoutParams(params);
		}
	}

	private static void refresh(Class<?> kind) {
		if (shows.containsKey(kind) && overlays.containsKey(kind)) {
			shows.get(kind).run();
		}
	}

	private static View placeholder(Activity host, String name, int color, int widthDp, int heightDp) {
		float density = host.getResources().getDisplayMetrics().density;
		View view = new View(host);
		view.setContentDescription(name);
		view.setBackgroundColor(colors[color]);
		view.setLayoutParams(new ViewGroup.LayoutParams(widthDp < 0 ? widthDp : (int) (widthDp * density),
				(int) (heightDp * density)));
		return view;
	}

	/** A full screen (and the finish screen below): needs start() first. */
	public static class FullScreen {
		private final Activity host;
		private MidaRexListener listener;
		private boolean noWait;
		private static MidaRexListener shown;

		public FullScreen(Activity activity) {
			host = activity;
		}

		public FullScreen setMidaRexListener(MidaRexListener midaRexListener) {
			listener = midaRexListener;
			return this;
		}

		public FullScreen setNoWait(boolean wait) {
			noWait = wait;
			return this;
		}

		public void show() {
			if (showScreen(getClass(), host, listener, noWait)) {
				remember(listener);
			}
		}

		void remember(MidaRexListener midaRexListener) {
			shown = midaRexListener;
		}

		public static void dismiss() {
			dismissScreen(FullScreen.class, shown);
		}
	}

	public static class FinishScreen extends FullScreen {
		private static MidaRexListener shown;

		public FinishScreen(Activity activity) {
			super(activity);
		}

		@Override
		void remember(MidaRexListener midaRexListener) {
			shown = midaRexListener;
		}

		public static void dismiss() {
			dismissScreen(FinishScreen.class, shown);
		}
	}

	private static boolean showScreen(Class<?> kind, Activity host, MidaRexListener listener, boolean noWait) {
		if (applicationCode == null) {
			if (listener != null) {
				listener.onShowNotPossible(host, CAUSE_NOT_STARTED);
			}
			return false;
		}
		if (listener != null && !noWait) {
			listener.onStartWaiting(host);
		}
		overlay(kind, host, placeholder(host, kind.getSimpleName(), kind == FullScreen.class ? 0 : 1,
				ViewGroup.LayoutParams.MATCH_PARENT, 480),
				Gravity.CENTER, null);
		if (listener != null) {
			listener.onShow(host);
		}
		return true;
	}

	private static void dismissScreen(Class<?> kind, MidaRexListener listener) {
		if (dismiss(kind) && listener != null) {
			listener.onDismiss(activity, 0);
		}
	}

	/** Cross promotion icons in a row at their position. */
	public static class Icon {
		private final Activity host;
		private int number = iconNumber;
		private int size = iconSize;
		private int position = iconPosition;

		public Icon(Activity activity) {
			host = activity;
		}

		public Icon setIconNumber(int iconNumber) {
			number = iconNumber;
			return this;
		}

		public Icon setIconOrientation(int orientation) {
			return this;
		}

		public Icon setIconPosition(int iconPosition) {
			position = iconPosition;
			return this;
		}

		public Icon setIconSize(int iconSize) {
			size = iconSize;
			return this;
		}

		public void showOverlay() {
			LinearLayout row = new LinearLayout(host);
			for (int i = 0; i < number; i++) {
				row.addView(placeholder(host, "MidaRex icon " + (i + 1), 2 + i % 2, size, size));
			}
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			overlay(Icon.class, host, row, position, new Runnable() {
				public void run() {
					showOverlay();
				}
			});
		}

		public static void dismissOverlay() {
			dismiss(Icon.class);
		}

		public static void makeOverlayVisible(boolean visible) {
			visible(Icon.class, visible);
		}

		public static void changeOverlayPosition(int gravity) {
			position(Icon.class, gravity);
		}

		public static void refresh(Activity activity) {
			MidaRex.refresh(Icon.class);
		}
	}

	/** A banner at its position; its kinds differ in size. */
	public static abstract class BannerBase {
		private final Activity host;
		private boolean fit;
		private int position = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		BannerBase(Activity activity) {
			host = activity;
		}

		abstract int height();

		public BannerBase setBannerFitScreenWidth(boolean fitScreenWidth) {
			fit = fitScreenWidth;
			return this;
		}

		public BannerBase setBannerPosition(int bannerPosition) {
			position = bannerPosition;
			return this;
		}

		public void showOverlay() {
			int color = getClass() == Banner.class ? 4 : getClass() == LargeBanner.class ? 5 : 6;
			overlay(getClass(), host, placeholder(host, getClass().getSimpleName(), color,
					fit ? ViewGroup.LayoutParams.MATCH_PARENT : 320, height()), position, new Runnable() {
				public void run() {
					showOverlay();
				}
			});
		}
	}

	public static class Banner extends BannerBase {
		public Banner(Activity activity) {
			super(activity);
		}

		int height() {
			return 50;
		}

		public static void dismissOverlay() {
			dismiss(Banner.class);
		}

		public static void makeOverlayVisible(boolean visible) {
			visible(Banner.class, visible);
		}

		public static void changeOverlayPosition(int gravity) {
			position(Banner.class, gravity);
		}

		public static void refresh(Activity activity) {
			MidaRex.refresh(Banner.class);
		}
	}

	public static class LargeBanner extends BannerBase {
		public LargeBanner(Activity activity) {
			super(activity);
		}

		int height() {
			return 100;
		}

		public static void dismissOverlay() {
			dismiss(LargeBanner.class);
		}

		public static void makeOverlayVisible(boolean visible) {
			visible(LargeBanner.class, visible);
		}

		public static void changeOverlayPosition(int gravity) {
			position(LargeBanner.class, gravity);
		}

		public static void refresh(Activity activity) {
			MidaRex.refresh(LargeBanner.class);
		}
	}

	public static class LandscapeBanner extends BannerBase {
		public LandscapeBanner(Activity activity) {
			super(activity);
		}

		int height() {
			return 32;
		}

		public static void dismissOverlay() {
			dismiss(LandscapeBanner.class);
		}

		public static void makeOverlayVisible(boolean visible) {
			visible(LandscapeBanner.class, visible);
		}

		public static void changeOverlayPosition(int gravity) {
			position(LandscapeBanner.class, gravity);
		}

		public static void refresh(Activity activity) {
			MidaRex.refresh(LandscapeBanner.class);
		}
	}

	/** A list of placeholder ads for the game to show itself. */
	public static class Ads {
		private final MidaRexAdGroupListener listener;
		private int number = 1;

		Ads(MidaRexAdGroupListener adGroupListener) {
			listener = adGroupListener;
		}

		public Ads setAdNumber(int adNumber) {
			number = adNumber;
			return this;
		}

		public void get() {
			if (applicationCode == null) {
				listener.onFailedToReceiveAds(CAUSE_NOT_STARTED);
				return;
			}
			MidaRexAdGroup group = new MidaRexAdGroup();
			try {
				for (int i = 1; i <= number; i++) {
					group.add(new MidaRexAd(new JSONObject().put("name", getClass().getSimpleName() + " " + i)
							.put("campaignId", i).put("packageName", "com.midarex.ad" + i)
							.put("downloadUrl", "market://details?id=com.midarex.ad" + i)
							.put("impressionId", applicationCode + "-" + i).put("campaignType", 1).put("data", "")));
				}
			} catch (org.json.JSONException e) {
				throw new RuntimeException(e);
			}
			listener.onReceiveAds(group);
		}
	}

	public static class AdsIcon extends Ads {
		public AdsIcon(MidaRexAdGroupListener listener) {
			super(listener);
		}
	}

	public static class AdsBanner extends Ads {
		public AdsBanner(MidaRexAdGroupListener listener) {
			super(listener);
		}
	}

	public static class AdsLargeBanner extends Ads {
		public AdsLargeBanner(MidaRexAdGroupListener listener) {
			super(listener);
		}
	}

	public static class AdsLandscapeBanner extends Ads {
		public AdsLandscapeBanner(MidaRexAdGroupListener listener) {
			super(listener);
		}
	}

	public static class AdsRectangle extends Ads {
		public AdsRectangle(MidaRexAdGroupListener listener) {
			super(listener);
		}
	}
}
