/*
 * Shows and hides one AgdxPluginView inside a padded LinearLayout laid over the activity's content
 * and tagged with a fixed view id. Every method finds that layout by id, so add or addcap must run
 * first; until then open, close and update find nothing and do nothing beyond logging. All work is
 * posted to the UI thread with runOnUiThread, so callers may be on any thread and the posted steps
 * run in call order. The cap variants repeat the plain ones and share the same id, so either pair
 * drives the same view.
 */
package com.obvirio.fluctplugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AgdxPlugin {
	// View id of the container layout holding the plugin view
	private static final int id_ = 0x41674458;
	public static void add(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				// Creating the layout only when it is missing lets repeated add calls leave just
				// one layout and view.
				if (layout == null) {
					Display display = activity.getWindowManager().getDefaultDisplay(); 
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					int min = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
					// The padding scales with the shorter screen side at 8 px per 480 px, e.g.
					// 720x1280 gives 720*8/480 = 12 px; integer division makes it 0 below 60 px.
					int margin = min * 8 / 480;
					layout = new LinearLayout(activity);
					layout.setId(id_);
					layout.setPadding(margin, margin, margin, margin);
					// addContentView layers the layout above the existing content and fills the
					// window, so the padding insets the view from every edge.
					activity.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					{
						AgdxPluginView view = new AgdxPluginView(activity);
						// The view is child 0, which is where open, close and update look for it.
						layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
		    }
		});
	}
	public static void open(final Activity activity, final String apid, final int gravity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				if (layout != null) {
					// Raising the layout keeps the view above content added after it.
					layout.bringToFront();
					AgdxPluginView view = (AgdxPluginView)((LinearLayout)layout).getChildAt(0);
					if (view != null) {
						((LinearLayout)layout).setGravity(gravity);
						view.visible(apid, gravity);
					}
				}
		    }
		});
	}
	public static void close(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				if (layout != null) {
					// getChildAt returns null when the layout has no children, and casting null is
					// allowed, so the null check covers an empty layout.
					AgdxPluginView view = (AgdxPluginView)layout.getChildAt(0);
					if (view != null) {
						view.invisible();
					}
				}
		    }
		});
	}


	/**
	 * Same as add; because both use id_, whichever runs first creates the layout for both sets of
	 * methods.
	 */
	public static void addcap(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				if (layout == null) {
					Display display = activity.getWindowManager().getDefaultDisplay(); 
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					int min = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
					int margin = min * 8 / 480;
					layout = new LinearLayout(activity);
					layout.setId(id_);
					layout.setPadding(margin, margin, margin, margin);
					activity.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					{
						AgdxPluginView view = new AgdxPluginView(activity);
						layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
		    }
		});
	}
	public static void opencap(final Activity activity, final String apid, final int gravity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				if (layout != null) {
					layout.bringToFront();
					AgdxPluginView view = (AgdxPluginView)((LinearLayout)layout).getChildAt(0);
					if (view != null) {
						((LinearLayout)layout).setGravity(gravity);
						view.visible(apid, gravity);
					}
				}
		    }
		});
	}
	public static void closecap(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				if (layout != null) {
					AgdxPluginView view = (AgdxPluginView)layout.getChildAt(0);
					if (view != null) {
						view.invisible();
					}
				}
		    }
		});
	}
	/**
	 * Only reports a missing layout or view in the log; it changes no views.
	 */
	public static void update(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				ViewGroup layout = (ViewGroup)activity.findViewById(id_);
				if (layout != null) {
					AgdxPluginView view = (AgdxPluginView)layout.getChildAt(0);
					if (view == null) {
						Log.d("AgdxPlugin", "update - view not found.");
					}
				} else {
					Log.d("AgdxPlugin", "update - layout not found.");
				}
		    }
		});
	}
}
