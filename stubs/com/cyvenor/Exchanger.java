// Stand-in for the Exchanger ad SDK (com.cyvenor), an ad network that is not rebuilt here.
// Its screens (full, finish, prelude) are shown as an overlay view of one solid colour each; the
// listener hears start of waiting, show, dismiss, or that showing is not possible before start().
package com.cyvenor;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class Exchanger {
	public static final int CAUSE_NOT_STARTED = 1;
	public static final int CAUSE_DISMISSED = 0;
	private static String appId;
	private static View[] screens = new View[3];
	/** placeholder colour of each screen: full, finish, prelude */
	private static final int[] colors = { Color.rgb(0x15, 0x65, 0xc0), Color.rgb(0xc6, 0x28, 0x28),
			Color.rgb(0x2e, 0x7d, 0x32) };
	private static ExchangerListener[] listeners = new ExchangerListener[3];
	private static Activity[] activities = new Activity[3];

	public static void start(Activity activity, String applicationCode, int orientation, boolean testing) {
		appId = applicationCode;
	}

	private static void show(int kind, Activity activity, ExchangerListener listener, boolean noWait) {
		if (appId == null) {
			if (listener != null) {
				listener.onShowNotPossible(activity, CAUSE_NOT_STARTED);
			}
			return;
		}
		dismiss(kind);
		if (listener != null && !noWait) {
			listener.onStartWaiting(activity);
		}
		View screen = new View(activity);
		screen.setContentDescription("exchanger " + appId);
		screen.setBackgroundColor(colors[kind]);
		activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		screens[kind] = screen;
		listeners[kind] = listener;
		activities[kind] = activity;
		if (listener != null) {
			listener.onShow(activity);
		}
	}

	private static void dismiss(int kind) {
		if (screens[kind] != null) {
			((ViewGroup) screens[kind].getParent()).removeView(screens[kind]);
			if (listeners[kind] != null) {
				listeners[kind].onDismiss(activities[kind], CAUSE_DISMISSED);
			}
			screens[kind] = null;
		}
	}

	public static void showFullScreen(Activity activity, ExchangerListener listener, boolean noWait) {
		show(0, activity, listener, noWait);
	}

	public static void dismissFullScreen() {
		dismiss(0);
	}

	public static void showFinishScreen(Activity activity, ExchangerListener listener, boolean noWait) {
		show(1, activity, listener, noWait);
	}

	public static void dismissFinishScreen() {
		dismiss(1);
	}

	public static void showPrelude(Activity activity, ExchangerListener listener, ExchangerPreludeConfig config) {
		show(2, activity, listener, true);
	}

	public static void dismissPrelude() {
		dismiss(2);
	}
}
