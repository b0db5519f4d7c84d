/*
 * Runnable that builds a RequestTokenTask from the consumer credentials, activity, callback URI
 * and preferences name, stores it in SocialPlugin.asyncTask_ and starts it, which begins the login
 * sequence; the task clears the field when it ends.
 */
package com.obvirio.socialplugin;

import android.app.Activity;

class RequestTokenStarter implements Runnable
{
    private final String consumerKey;
    private final String consumerSecret;
    private final Activity activity;
    private final String callbackUri;
    private final String preferencesName;
    
    RequestTokenStarter(String consumerKey, String consumerSecret, Activity activity, String callbackUri, String preferencesName)
    {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.activity = activity;
        this.callbackUri = callbackUri;
        this.preferencesName = preferencesName;
    }
    public void run()
    {
        SocialPlugin.asyncTask_ = new RequestTokenTask(this, this.consumerKey, this.consumerSecret, this.activity, this.callbackUri, this.preferencesName);
        // Must be called on the main thread, as AsyncTask.execute requires.
        SocialPlugin.asyncTask_.execute();
    }    
}
