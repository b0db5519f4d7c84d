/*
 * Places up to three ad icon slots, numbered "1" to "3", over an activity's content and shows or
 * hides them. add builds a full-size LinearLayout for one slot, gives it a fixed view id and puts
 * a single HouseAdIconPluginView in it. open, close and update later find that container again by
 * the same id and reach the icon as its first child. All four methods post their work to the UI
 * thread, so the view hierarchy is only touched there. open finds nothing to show unless add for
 * the same slot has already run, and slot strings other than the three numbers are ignored.
 */
package com.obvirio.houseadiconplugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class HouseAdIconPlugin {
	/**
	 * Fixed view ids for the three slot containers, shared by all methods to find a container with
	 * findViewById. The casts to ViewGroup and LinearLayout hold only while nothing else in the
	 * activity uses these ids.
	 */
	static private final int id1_ = 1214342220;
	static private final int id2_ = 1214342211;
	static private final int id3_ = 1214342226;
	/**
	 * Creates the container for one slot unless a view with that slot's id already exists, so
	 * calling it twice for a slot adds only one icon. addContentView layers the container over the
	 * activity's existing content at full size. The icon inside starts invisible.
	 */
	public static void add(final Activity activity,final String numberStr) {
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if("1".equals(numberStr))
				{
					View layout = activity.findViewById(id1_);
					if (layout == null) {
						Display disp = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
				        disp.getMetrics(metrics);
				        // Base padding is 8/480 of the shorter screen side in whole pixels: on a
				        // 1080x1920 screen the minimum is 1080, and 1080*8/480 = 18.
				        int pad = (metrics.widthPixels<metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
				        pad = pad * 8 / 480;
						LinearLayout ll = new LinearLayout(activity);
						ll.setId(id1_);
						ll.setPadding(pad, pad, pad, pad);
						activity.addContentView(ll,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						HouseAdIconPluginView view = new HouseAdIconPluginView(activity);
						ll.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
				else if("2".equals(numberStr))
				{
					View layout = activity.findViewById(id2_);
					if (layout == null) {
						Display disp = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
				        disp.getMetrics(metrics);
				        int pad = (metrics.widthPixels<metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
				        pad = pad * 8 / 480;
				        
				        DisplayMetrics dm = new DisplayMetrics();
				        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				        int dpi = dm.densityDpi;
				        // Slots 2 and 3 add an extra left offset chosen by density bucket. With
				        // the standard bucket values, a densityDpi of 480 is above XHIGH (320) and
				        // not above XXHIGH (480), so it gives 160.
				        int pad2 = 60;
				        if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
				        {
				        	pad2 = 60;
				        }
				        else if (DisplayMetrics.DENSITY_MEDIUM < dpi && dpi <= DisplayMetrics.DENSITY_HIGH)
				        {
				        	pad2 = 80;
				        }
				        else if (DisplayMetrics.DENSITY_HIGH < dpi && dpi <= DisplayMetrics.DENSITY_XHIGH)
				        {
				        	pad2 = 120;
				        }
				        else if (DisplayMetrics.DENSITY_XHIGH < dpi && dpi <= DisplayMetrics.DENSITY_XXHIGH)
				        {
				        	pad2 = 160;
				        }
				        else if (DisplayMetrics.DENSITY_XXHIGH < dpi)
				        {
				        	pad2 = 240;
				        }
				        
						LinearLayout ll = new LinearLayout(activity);
						ll.setId(id2_);
						// Only the left edge gets the extra offset, shifting slot 2's icon right
						// of slot 1's when gravity is left: with pad 18 and pad2 160 the left
						// padding is 178.
						ll.setPadding(pad + pad2, pad, pad, pad);
						activity.addContentView(ll,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						HouseAdIconPluginView view = new HouseAdIconPluginView(activity);
						ll.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
				else if("3".equals(numberStr))
				{
					View layout = activity.findViewById(id3_);
					if (layout == null) {
						Display disp = activity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
				        disp.getMetrics(metrics);
				        int pad = (metrics.widthPixels<metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
				        pad = pad * 8 / 480;
				        
				        DisplayMetrics dm = new DisplayMetrics();
				        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				        int dpi = dm.densityDpi;
				        int pad2 = 60;
				        if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
				        {
				        	pad2 = 60;
				        }
				        else if (DisplayMetrics.DENSITY_MEDIUM < dpi && dpi <= DisplayMetrics.DENSITY_HIGH)
				        {
				        	pad2 = 80;
				        }
				        else if (DisplayMetrics.DENSITY_HIGH < dpi && dpi <= DisplayMetrics.DENSITY_XHIGH)
				        {
				        	pad2 = 120;
				        }
				        else if (DisplayMetrics.DENSITY_XHIGH < dpi && dpi <= DisplayMetrics.DENSITY_XXHIGH)
				        {
				        	pad2 = 160;
				        }
				        else if (DisplayMetrics.DENSITY_XXHIGH < dpi)
				        {
				        	pad2 = 240;
				        }
				        
						LinearLayout ll = new LinearLayout(activity);
						ll.setId(id3_);
						// Slot 3 uses twice the extra offset, one step further than slot 2: 18 +
						// 160*2 = 338 at 480 dpi.
						ll.setPadding(pad + pad2 * 2, pad, pad, pad);
						activity.addContentView(ll,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						HouseAdIconPluginView view = new HouseAdIconPluginView(activity);
						ll.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			}
		});
	}

	/**
	 * Raises a slot's container above the other content and applies the gravity to the full-size
	 * container, which places the icon inside it. It then asks the icon to load and show the ad
	 * for apid. Child 0 is the icon because add inserts it as the container's only child. Nothing
	 * happens for a slot that add has not created.
	 */
	public static void open(final Activity activity, final String apid, final int gravity,final String numberStr) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if("1".equals(numberStr))
				{
					ViewGroup layout = (ViewGroup) activity.findViewById(id1_);
					if (layout != null) {
						LinearLayout ll = (LinearLayout) layout;
						ll.bringToFront();
						HouseAdIconPluginView view = (HouseAdIconPluginView) ll.getChildAt(0);
						if (view != null) {
							ll.setGravity(gravity);
							view.visible(apid, gravity, numberStr);
						}
					}
				}
				else if("2".equals(numberStr))
				{
					ViewGroup layout = (ViewGroup) activity.findViewById(id2_);
					if (layout != null) {
						LinearLayout ll = (LinearLayout) layout;
						ll.bringToFront();
						HouseAdIconPluginView view = (HouseAdIconPluginView) ll.getChildAt(0);
						if (view != null) {
							ll.setGravity(gravity);
							view.visible(apid, gravity, numberStr);
						}
					}
				}
				else if("3".equals(numberStr))
				{
					ViewGroup layout = (ViewGroup) activity.findViewById(id3_);
					if (layout != null) {
						LinearLayout ll = (LinearLayout) layout;
						ll.bringToFront();
						HouseAdIconPluginView view = (HouseAdIconPluginView) ll.getChildAt(0);
						if (view != null) {
							ll.setGravity(gravity);
							view.visible(apid, gravity, numberStr);
						}
					}
				}
			}
		});
	}

	/**
	 * Hides the icon of every slot that exists, whatever was opened; the containers stay, so a
	 * later open can show them again without another add. Clearing the icon's request flag also
	 * keeps a download that is still running from showing the icon when it ends.
	 */
	public static void close(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup layout1 = (ViewGroup) activity.findViewById(id1_);
				if (layout1 != null) {
					HouseAdIconPluginView view = (HouseAdIconPluginView) layout1.getChildAt(0);
					if (view != null) {
						view.invisible();
					}
				}
				ViewGroup layout2 = (ViewGroup) activity.findViewById(id2_);
				if (layout2 != null) {
					HouseAdIconPluginView view = (HouseAdIconPluginView) layout2.getChildAt(0);
					if (view != null) {
						view.invisible();
					}
				}

				ViewGroup layout3 = (ViewGroup) activity.findViewById(id3_);
				if (layout3 != null) {
					HouseAdIconPluginView view = (HouseAdIconPluginView) layout3.getChildAt(0);
					if (view != null) {
						view.invisible();
					}
				}
			}
		});
	}

	public static void update(final Activity activity,final String numberStr) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if("1".equals(numberStr))
				{
					ViewGroup layout = (ViewGroup) activity.findViewById(id1_);
					if (layout != null) {
						HouseAdIconPluginView view = (HouseAdIconPluginView) layout.getChildAt(0);
					}
				}
				else if("2".equals(numberStr))
				{
					ViewGroup layout = (ViewGroup) activity.findViewById(id2_);
					if (layout != null) {
						HouseAdIconPluginView view = (HouseAdIconPluginView) layout.getChildAt(0);
					}
				}
				else if("3".equals(numberStr))
				{
					ViewGroup layout = (ViewGroup) activity.findViewById(id3_);
					if (layout != null) {
						HouseAdIconPluginView view = (HouseAdIconPluginView) layout.getChildAt(0);
					}
				}
			}
		});
	}
}
