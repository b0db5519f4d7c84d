/*
 * Bridges static calls from Unity scripts to the Exchanger API and sends Exchanger events back to
 * Unity as messages. Each show or start call takes the current Unity activity and hands it to
 * Exchanger. When a caller asks for a listener, a UnityExchangerListener is built. That listener
 * turns each callback into a UnitySendMessage addressed to the GameObject named by handlerName.
 * setHandlerName should therefore be called before any show call that uses a listener.
 */
package com.cyvenor;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityWrapper {
    public static final String WRAPPER_VERSION  = "1.1.0";
    public static final String PLATFORM         = "Unity";
    public static final String LOG_TAG          = "ExchangerSDK_Unity";

    /**
     * Listeners read this field each time a callback fires, not when they are built, so a later
     * setHandlerName call also redirects listeners already handed to Exchanger.
     */
    private static String handlerName = "";

    /**
     * These are method names invoked on the Unity GameObject, so they must match the receiving
     * script's method names exactly.
     */
    private static final String HANDLER_LISTENER_SHOW                       = "ExchangerListenerOnShow";
    private static final String HANDLER_LISTENER_DISMISS                    = "ExchangerListenerOnDismiss";
    private static final String HANDLER_LISTENER_START_WAITING              = "ExchangerListenerOnStartWaiting";
    private static final String HANDLER_LISTENER_SHOW_NOT_POSSIBLE          = "ExchangerListenerOnShowNotPossible";
    private static final String HANDLER_LISTENER_SHOW_NOT_POSSIBLE_ON_FINISH= "ExchangerListenerOnShowNotPossibleOnFinish";

    public static void setHandlerName(final String handlerName) {
        Log.d(LOG_TAG, "call setHandlerName(" + handlerName + ")");
        UnityWrapper.handlerName = handlerName;
    }

    public static void start(final String appId, final int orientation, final boolean testing) {
        Log.d(LOG_TAG, "call UnityWrapper.start(" + appId + ", " + orientation + ", " + testing + ")");

        // The activity is read again on every call rather than cached, so each call uses whatever
        // activity Unity currently reports.
        final Activity activity = UnityPlayer.currentActivity;
        Exchanger.start(activity, appId, orientation, testing);
    }

    public static void showFullScreen(final boolean useListener, final boolean noWait) {
        Log.d(LOG_TAG, "call UnityWrapper.showFullScreen(" + useListener + ")");

        final Activity activity = UnityPlayer.currentActivity;
        ExchangerListener listener = null;
        // When useListener is false, null goes to Exchanger and no events are sent back to Unity
        // for this show.
        if (useListener) {
            listener = new UnityExchangerListener(false);
        }

        Exchanger.showFullScreen(activity, listener, noWait);
    }

    public static void dismissFullScreen() {
        Log.d(LOG_TAG, "call UnityWrapper.dismissFullScreen()");

        Exchanger.dismissFullScreen();
    }

    public static void showFinishScreen(final boolean useListener, final boolean noWait) {
        Log.d(LOG_TAG, "call UnityWrapper.showFinishScreen(" + useListener + ")");

        final Activity activity = UnityPlayer.currentActivity;
        ExchangerListener listener = null;
        if (useListener) {
            // Passing true marks this listener as belonging to the finish screen, which routes its
            // show-not-possible event to the OnFinish handler.
            listener = new UnityExchangerListener(true);
        }

        Exchanger.showFinishScreen(activity, listener, noWait);
    }

    public static void dismissFinishScreen() {
        Log.d(LOG_TAG, "call UnityWrapper.dismissFinishScreen()");

        Exchanger.dismissFinishScreen();
    }

    public static void showPrelude(final boolean useListener, final String jsonString) {
        Log.d(LOG_TAG, "call UnityWrapper.showPrelude(" + useListener + ", " + jsonString + ")");

        final Activity activity = UnityPlayer.currentActivity;
        ExchangerListener listener = null;
        if (useListener) {
            // Passing false means a prelude that cannot show reports through the plain
            // show-not-possible handler, the same one the full screen uses.
            listener = new UnityExchangerListener(false);
        }

        // The JSON is parsed before Exchanger is called, so a malformed string fails here, before
        // anything is shown.
        final ExchangerPreludeConfig config = ExchangerPreludeConfig.buildFromJSONString(jsonString);
        Exchanger.showPrelude(activity, listener, config);
    }

    public static void dismissPrelude() {
        Log.d(LOG_TAG, "call UnityWrapper.dismissPrelude()");

        Exchanger.dismissPrelude();
    }

    public static String getPlatform() {
        return PLATFORM;
    }

    /**
     * Holds a single flag that picks which show-not-possible handler name to use; its other
     * callbacks always target fixed handler names.
     */
    static class UnityExchangerListener implements ExchangerListener {
        private boolean onFinish = false;

        public UnityExchangerListener(boolean onFinish) {
            this.onFinish = onFinish;
        }

        @Override
        public void onStartWaiting(final Activity activity) {
            Log.d(LOG_TAG, "ExchangerListener onStartWaiting");

            // The empty string is sent because this event carries no data, and UnitySendMessage
            // needs a string argument.
            UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_START_WAITING, "");
        }

        @Override
        public boolean onShowNotPossible(final Activity activity, final int cause) {
            Log.d(LOG_TAG, "ExchangerListener onShowNotPossible " + cause + " onFinish ? " + onFinish);

            String handler = HANDLER_LISTENER_SHOW_NOT_POSSIBLE;
            // For example, a finish-screen listener receiving cause 3 sends the string "3" to
            // ExchangerListenerOnShowNotPossibleOnFinish.
            if (onFinish) handler = HANDLER_LISTENER_SHOW_NOT_POSSIBLE_ON_FINISH;
            UnityPlayer.UnitySendMessage(handlerName, handler, String.valueOf(cause));
            // Returns true for both the finish-screen listener and the others.
            return true;
        }

        @Override
        public void onShow(final Activity activity) {
            Log.d(LOG_TAG, "ExchangerListener onShow");

            UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_SHOW, "");
        }

        @Override
        public void onDismiss(final Activity activity, final int cause) {
            Log.d(LOG_TAG, "ExchangerListener onDismiss");

            // The int cause is sent as its decimal string, since UnitySendMessage carries only a
            // string payload.
            UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_DISMISS, String.valueOf(cause));
        }
    }
}
