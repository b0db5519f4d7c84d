package com.obvirio.socialplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Twitter for the Unity scripts: login through an OAuth web view, post an update, logout.
 * The tokens are kept in the preferences named by the caller.
 */
public class SocialPlugin
{
    static AsyncTask<Void, Void, Void> asyncTask_ = null;
    static boolean progressTwitterLogin_ = false;
    static boolean progressTwitterLogout_ = false;
    static boolean progressTwitterPost_ = false;

    private static final int webViewLayoutId_ = 1399877420;

    // Twitter's address (the setting twitter.baseURL points it elsewhere)
    private static String getTwitterBaseUri()
    {
        return System.getProperty("twitter.baseURL", "https://api.twitter.com/");
    }

    static String getTwitterRequestTokenUri()
    {
        return getTwitterBaseUri() + "oauth/request_token";
    }

    static String getTwitterAuthenticateUri(String oauthToken)
    {
        return getTwitterBaseUri() + "oauth/authenticate?oauth_token=" + oauthToken;
    }

    static String getTwitterAccessTokenUri()
    {
        return getTwitterBaseUri() + "oauth/access_token";
    }

    static String getTwitterEndSessionUri()
    {
        return getTwitterBaseUri() + "1.1/account/end_session.json";
    }

    static String getTwitterUpdateUri()
    {
        return getTwitterBaseUri() + "1.1/statuses/update.json";
    }

    // Login: opens Twitter's authorize page; its callback saves the tokens
    public static void twitterLogin(Activity activity, String consumerKey, String consumerSecret, String callbackUri, String preferencesName)
    {
        if (asyncTask_ != null || progressTwitterLogin_) {
            return;
        }
        progressTwitterLogin_ = true;
        activity.runOnUiThread(new RequestTokenStarter(consumerKey, consumerSecret, activity, callbackUri, preferencesName));
    }

    // Logout: ends the session and forgets the tokens
    public static void twitterLogout(Activity activity, String consumerKey, String consumerSecret, String preferencesName)
    {
        if (asyncTask_ != null || progressTwitterLogout_) {
            return;
        }
        progressTwitterLogout_ = true;
        activity.runOnUiThread(new EndSessionStarter(consumerKey, getPreferencesString(activity, preferencesName, "oauth_token"),
                consumerSecret, getPreferencesString(activity, preferencesName, "oauth_token_secret"), activity, preferencesName));
    }

    // Post: posts the message as a status update
    public static void twitterPost(Activity activity, String consumerKey, String consumerSecret, String message, String preferencesName)
    {
        if (asyncTask_ != null || progressTwitterPost_) {
            return;
        }
        progressTwitterPost_ = true;
        activity.runOnUiThread(new PostUpdateStarter(consumerKey, getPreferencesString(activity, preferencesName, "oauth_token"),
                message, consumerSecret, getPreferencesString(activity, preferencesName, "oauth_token_secret")));
    }

    static String getPreferencesString(Activity activity, String name, String key)
    {
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    static void setPreferencesString(Activity activity, String name, String key, String value)
    {
        try {
            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            preferences.edit().putString(key, value).commit();
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
        }
    }

    // Shows the page in a web view over the game, with a close button
    static void openWebView(final Activity activity, final String uri, final WebViewClient client, final View.OnClickListener listener)
    {
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                FrameLayout layout = new FrameLayout(activity);
                layout.setId(webViewLayoutId_);
                layout.addView(new SocialPluginWebView(activity, uri, client));
                Button close = new Button(activity);
                close.setText("×");
                close.setOnClickListener(listener);
                layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    static void closeWebView(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                View layout = activity.findViewById(webViewLayoutId_);
                if (layout != null) {
                    ((ViewGroup) layout.getParent()).removeView(layout);
                }
            }
        });
    }
}
