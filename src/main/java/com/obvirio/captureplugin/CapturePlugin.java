/*
 * Attaches a padded, full-screen LinearLayout overlay holding one CapturePluginView to an
 * activity, then shows or hides that view on request. Every method posts its work through
 * runOnUiThread, so callers may use any thread, and each one finds the overlay again by the fixed
 * view id instead of keeping a reference. add must run first: open and close look up that id and
 * do nothing while the overlay is absent.
 */
package com.obvirio.captureplugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CapturePlugin {
    /**
     * Four character codes packed into one int and used as the overlay's view id; add, open, close
     * and update all depend on this same value to find the layout.
     */
    private static final int id_ = 'C'<<24|'a'<<16|'p'<<8|'T';

    /**
     * add capture plugin view
     * @param activity parent activity
     */
    public static void add(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Skipping when the id is already present keeps repeated add calls from stacking a
                // second overlay.
                if (activity.findViewById(id_) == null) {
                    // calc padding
                    Display disp = activity.getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    disp.getMetrics(metrics);
                    int dspSize = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
                    // Padding scales with the shorter screen side at 8 px per 480 px, using
                    // integer division: a 720x1280 display gives 8*720/480 = 12, and a 320-wide
                    // one gives 2560/480 = 5.
                    int paddingSize = 8 * dspSize / 480;
                    // create layout
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setId(id_);
                    layout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                    activity.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                    // create view
                    CapturePluginView capturePluginView = new CapturePluginView(activity);
                    layout.addView(capturePluginView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    /**
     * open capture plugin view
     * @param activity parent activity
     * @param apid アプリケーションID
     * @param gravity 画面上のキャプチャ設置位置
     */
    public static void open(final Activity activity, final String apid, final int gravity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup capturePluginLayout = (ViewGroup) activity.findViewById(id_);
                if (capturePluginLayout != null) {
                    LinearLayout layout = (LinearLayout)capturePluginLayout;
                    // Raises the overlay above any content views added after it so the image is
                    // not covered.
                    layout.bringToFront();
                    // Index 0 is the CapturePluginView that add placed as the layout's only child.
                    CapturePluginView capturePluginView = (CapturePluginView) layout.getChildAt(0);
                    if (capturePluginView != null) {
                        layout.setGravity(gravity);
                        capturePluginView.visible(apid, gravity);
                    }
                }
            }
        });
    }

    /**
     * close capture plugin view
     * @param activity parent activity
     */
    public static void close(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup capturePluginLayout = (ViewGroup) activity.findViewById(id_);
                if (capturePluginLayout != null) {
                    CapturePluginView capturePluginView = (CapturePluginView) capturePluginLayout.getChildAt(0);
                    if (capturePluginView != null) {
                        capturePluginView.invisible();
                    }
                }
            }
        });
    }

    /**
     * update capture plugin view
     * @param activity parent activity
     */
    public static void update(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup capturePluginLayout = (ViewGroup) activity.findViewById(id_);
                if (capturePluginLayout != null) {
                    CapturePluginView capturePluginView = (CapturePluginView) capturePluginLayout.getChildAt(0);
                }
            }
        });
    }

}
