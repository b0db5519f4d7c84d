/*
 * Runnable that creates a PostUpdateTask from the credentials and message, records it in the
 * shared SocialPlugin.asyncTask_ field and starts it; the task nulls that field when done.
 */
package com.obvirio.socialplugin;

class PostUpdateStarter implements Runnable
{
    private final String consumerKey;
    private final String oauthToken;
    private final String message;
    private final String consumerSecret;
    private final String oauthTokenSecret;

    PostUpdateStarter(String consumerKey, String oauthToken, String message, String consumerSecret, String oauthTokenSecret)
    {
        this.consumerKey = consumerKey;
        this.oauthToken = oauthToken;
        this.message = message;
        this.consumerSecret = consumerSecret;
        this.oauthTokenSecret = oauthTokenSecret;
    }
    public void run()
    {
        SocialPlugin.asyncTask_ = new PostUpdateTask(this, this.consumerKey, this.oauthToken, this.message, this.consumerSecret, this.oauthTokenSecret);
        // execute must be called on the main thread, so run() is meant to run there.
        SocialPlugin.asyncTask_.execute();
    }
}
