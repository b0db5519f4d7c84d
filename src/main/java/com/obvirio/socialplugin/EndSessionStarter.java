/*
 * Runnable that builds an EndSessionTask from the saved credentials, activity and preferences
 * name, stores it in the shared SocialPlugin.asyncTask_ field and starts it; the task sets that
 * field back to null when it finishes or is cancelled.
 */
package com.obvirio.socialplugin;

import android.app.Activity;

class EndSessionStarter implements Runnable
{
    private final String consumerKey;
    private final String oauthToken;
    private final String consumerSecret;
    private final String oauthTokenSecret;
    private final Activity activity;
    private final String preferencesName;

    EndSessionStarter(String consumerKey, String oauthToken, String consumerSecret, String oauthTokenSecret, Activity activity, String preferencesName)
    {
        this.consumerKey = consumerKey;
        this.oauthToken = oauthToken;
        this.consumerSecret = consumerSecret;
        this.oauthTokenSecret = oauthTokenSecret;
        this.activity = activity;
        this.preferencesName = preferencesName;
    }
    public void run()
    {
        // AsyncTask.execute must be called on the main thread, so run() is meant to run there.
        SocialPlugin.asyncTask_ = new EndSessionTask(this, this.consumerKey, this.oauthToken, this.consumerSecret, this.oauthTokenSecret, this.activity, this.preferencesName);
        SocialPlugin.asyncTask_.execute();
    }
}
