/*
 * Places ad views over an activity's content by scene name, and shows or hides them. add() creates
 * one full-screen LinearLayout per scene, with a fixed view id, through addContentView; it holds
 * one FluctPluginView 320dp wide, built with that scene's media id. open() looks the layout up by
 * id, sets its gravity and the child's, makes the child visible and fades it in; close() hides the
 * child of every scene that exists. All work is posted with runOnUiThread, so add() must have run
 * for a scene before open() can show it, and open() for an unknown or never-added scene does
 * nothing.
 */
package com.obvirio.fluctplugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

//-----------------------------------------------------------------------------
public class FluctPlugin {
	//-------------------------------------------------------------------------
	// 以下をMediaIdに変更
	private static final String MEDIAID_TITLE = "YOUR_TITLE_MEDIA_ID";
	private static final String MEDIAID_RESULT = "YOUR_RESULT_MEDIA_ID";
	private static final String MEDIAID_PLAYINGTOP = "YOUR_PLAYINGTOP_MEDIA_ID";
	private static final String MEDIAID_PLAYINGBOTTOM = "YOUR_PLAYINGBOTTOM_MEDIA_ID";
	
	/**
	 * Fixed view ids link each scene's layout across add(), open() and close(); they must stay
	 * distinct from each other and from ids already in the activity, or findViewById would return
	 * the wrong view.
	 */
	private static final int id_title = 0x466C6374;
	private static final int id_result = 0x466C6372;
	private static final int id_playingtop = 0x466C6331;
	private static final int id_playingbottom = 0x466C6332;
	
	//-------------------------------------------------------------------------
	public static void add(final Activity activity, final String sceneName) {
		// runOnUiThread runs the block at once when called on the UI thread and queues it
		// otherwise; views may only be touched on that thread.
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Scene names are compared exactly, and names other than the four handled here add
				// nothing.
				if (sceneName.equals("title")) {
					// This id lookup makes repeat calls for the same scene do nothing, so each
					// scene gets at most one layout.
					if (activity.findViewById(id_title) == null) {
						Display display = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						
						// 親レイアウトを生成
						LinearLayout linearLayout = new LinearLayout(activity);
						linearLayout.setId(id_title);
						linearLayout.setPadding(0, 0, 0, 0);
						// addContentView layers the full-screen layout on top of the existing
						// content instead of replacing it; the gravity set later in open() places
						// the ad within the screen.
						activity.addContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						
						// 広告ビューを生成
						FluctPluginView fluctView = new FluctPluginView(activity, MEDIAID_TITLE);
						// density converts dp to pixels: 320 at density 2.0 gives an ad view 640
						// pixels wide.
						float width = 320 * metrics.density;
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.FILL_PARENT);
						linearLayout.addView(fluctView, layoutParams);
					}
				}
				else if (sceneName.equals("playingtop")) {
					// Same steps as the title scene, using this scene's id and media id.
					if (activity.findViewById(id_playingtop) == null) {
						Display display = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						
						// 親レイアウトを生成
						LinearLayout linearLayout = new LinearLayout(activity);
						linearLayout.setId(id_playingtop);
						linearLayout.setPadding(0, 0, 0, 0);
						activity.addContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						
						// 広告ビューを生成
						FluctPluginView fluctView = new FluctPluginView(activity, MEDIAID_PLAYINGTOP);
						float width = 320 * metrics.density;
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.FILL_PARENT);
						linearLayout.addView(fluctView, layoutParams);
					}
				}
				else if (sceneName.equals("playingbottom")) {
					// Same steps again, for the bottom scene.
					if (activity.findViewById(id_playingbottom) == null) {
						Display display = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						
						// 親レイアウトを生成
						LinearLayout linearLayout = new LinearLayout(activity);
						linearLayout.setId(id_playingbottom);
						linearLayout.setPadding(0, 0, 0, 0);
						activity.addContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						
						// 広告ビューを生成
						FluctPluginView fluctView = new FluctPluginView(activity, MEDIAID_PLAYINGBOTTOM);
						float width = 320 * metrics.density;
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.FILL_PARENT);
						linearLayout.addView(fluctView, layoutParams);
					}
				}
				else if (sceneName.equals("result")) {
					// Same steps again, for the result scene.
					if (activity.findViewById(id_result) == null) {
						Display display = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						
						// 親レイアウトを生成
						LinearLayout linearLayout = new LinearLayout(activity);
						linearLayout.setId(id_result);
						linearLayout.setPadding(0, 0, 0, 0);
						activity.addContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						
						// 広告ビューを生成
						FluctPluginView fluctView = new FluctPluginView(activity, MEDIAID_RESULT);
						float width = 320 * metrics.density;
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.FILL_PARENT);
						linearLayout.addView(fluctView, layoutParams);
					}
				}
			}
		});
	}
	
	//-------------------------------------------------------------------------
	public static void open(final Activity activity, final String sceneName) {
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if (sceneName.equals("title")) {
					// The cast expects the id to still belong to the layout made by add().
					ViewGroup parentView = (ViewGroup)activity.findViewById(id_title);
					if (parentView != null) {
						LinearLayout linearLayout = (LinearLayout)parentView;
						// Gravity on the parent places the ad view at the lower right of the
						// screen.
						linearLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
						// The ad view is the layout's only child, at index 0.
						FluctPluginView fluctView = (FluctPluginView)linearLayout.getChildAt(0);
						if (fluctView != null) {
							fluctView.visible(Gravity.RIGHT | Gravity.BOTTOM);
							// Fades from fully transparent to opaque over 500 ms each time open()
							// is called, even when the ad is already showing.
							AlphaAnimation animation = new AlphaAnimation(0, 1);
							animation.setDuration(500);
							fluctView.startAnimation(animation);
						}
					}
				}
				else if (sceneName.equals("playingtop")) {
					ViewGroup parentView = (ViewGroup)activity.findViewById(id_playingtop);
					if (parentView != null) {
						LinearLayout linearLayout = (LinearLayout)parentView;
						// The top scene differs only in anchoring to the upper right.
						linearLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
						FluctPluginView fluctView = (FluctPluginView)linearLayout.getChildAt(0);
						if (fluctView != null) {
							fluctView.visible(Gravity.TOP | Gravity.RIGHT);
							AlphaAnimation animation = new AlphaAnimation(0, 1);
							animation.setDuration(500);
							fluctView.startAnimation(animation);
						}
					}
				}
				else if (sceneName.equals("playingbottom")) {
					ViewGroup parentView = (ViewGroup)activity.findViewById(id_playingbottom);
					if (parentView != null) {
						LinearLayout linearLayout = (LinearLayout)parentView;
						linearLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
						FluctPluginView fluctView = (FluctPluginView)linearLayout.getChildAt(0);
						if (fluctView != null) {
							fluctView.visible(Gravity.RIGHT | Gravity.BOTTOM);
							AlphaAnimation animation = new AlphaAnimation(0, 1);
							animation.setDuration(500);
							fluctView.startAnimation(animation);
						}
					}
				}
				else if (sceneName.equals("result")) {
					ViewGroup parentView = (ViewGroup)activity.findViewById(id_result);
					if (parentView != null) {
						LinearLayout linearLayout = (LinearLayout)parentView;
						linearLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
						FluctPluginView fluctView = (FluctPluginView)linearLayout.getChildAt(0);
						if (fluctView != null) {
							fluctView.visible(Gravity.RIGHT | Gravity.BOTTOM);
							AlphaAnimation animation = new AlphaAnimation(0, 1);
							animation.setDuration(500);
							fluctView.startAnimation(animation);
						}
					}
				}
			}
		});
	}
	
	//-------------------------------------------------------------------------
	public static void close(final Activity activity) {
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Hides whichever of the four scenes were added and skips the rest; the layouts
				// stay attached, so open() can show them again.
				ViewGroup parentView = (ViewGroup)activity.findViewById(id_title);
				if (parentView != null) {
					FluctPluginView fluctView = (FluctPluginView)parentView.getChildAt(0);
					if (fluctView != null) {
						fluctView.invisible();
					}
				}
				parentView = (ViewGroup)activity.findViewById(id_playingtop);
				if (parentView != null) {
					FluctPluginView fluctView = (FluctPluginView)parentView.getChildAt(0);
					if (fluctView != null) {
						fluctView.invisible();
					}
				}
				parentView = (ViewGroup)activity.findViewById(id_playingbottom);
				if (parentView != null) {
					FluctPluginView fluctView = (FluctPluginView)parentView.getChildAt(0);
					if (fluctView != null) {
						fluctView.invisible();
					}
				}
				parentView = (ViewGroup)activity.findViewById(id_result);
				if (parentView != null) {
					FluctPluginView fluctView = (FluctPluginView)parentView.getChildAt(0);
					if (fluctView != null) {
						fluctView.invisible();
					}
				}
			}
		});
	}
	
	//-------------------------------------------------------------------------
	public static void update(final Activity activity) {
		// Posts an empty block that changes no views.
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
