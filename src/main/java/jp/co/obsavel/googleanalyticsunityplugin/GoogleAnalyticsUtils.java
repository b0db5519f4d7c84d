/*
 * Static helpers that send screen views and events to Google Analytics and set dry run and log
 * level. Each call gets the GoogleAnalytics instance from UnityPlayer's current activity. Screen
 * and event sends read the shared trackingId field, so setTrackingId must run before them.
 */
package jp.co.obsavel.googleanalyticsunityplugin;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.unity3d.player.UnityPlayer;

public class GoogleAnalyticsUtils
{
    /**
     * トラッキングID
     */
    static String trackingId = "";

    /**
     * デバッグモード
     */
    public static void setDryRun(boolean dryRunEnable)
    {
	    GoogleAnalytics.getInstance(UnityPlayer.currentActivity).setDryRun(dryRunEnable);
    }

    /**
     * Screenデータ送信
     */
    public static void sendScreen(String screenName)
    {
        Tracker tracker = GoogleAnalytics.getInstance(UnityPlayer.currentActivity).getTracker(trackingId);
        // "&cd" sets the screen name on the app view hit.
        tracker.send(MapBuilder.createAppView()
            .set("&cd", screenName)
            .build());
    }

    /**
     * Eventデータ送信
     */
    public static void sendEvent(String category,String action,String label,long val)
    {
        Tracker tracker = GoogleAnalytics.getInstance(UnityPlayer.currentActivity).getTracker(trackingId);
        tracker.send(MapBuilder.createEvent(category,action,label,val)
            .build());
    }

    /**
     * ログレベル
     */
    public static void setLogLevel(int level)
    {
        // WARNING is the default: 0 gives ERROR, 1 gives INFO and 2 gives VERBOSE, while any other
        // value, such as 5 or -1, keeps WARNING.
        Logger.LogLevel ll = Logger.LogLevel.WARNING;
        if(level==0)
        {
            ll = Logger.LogLevel.ERROR;
        }else if(level==1){
            ll = Logger.LogLevel.INFO;
        }else if(level==2){
            ll = Logger.LogLevel.VERBOSE;
        }
        GoogleAnalytics.getInstance(UnityPlayer.currentActivity).getLogger().setLogLevel(ll);
    }

    /**
     * トラッキングID
     */
    public static void setTrackingId(String tid)
    {
        trackingId = tid;
    }
}
