package com.obvirio.socialplugin;

import android.app.Activity;
import android.view.View;

// Closes the login web view without logging in
class CloseLoginListener implements View.OnClickListener
{
    final RequestTokenTask outer;
    private final Activity activity;

    CloseLoginListener(RequestTokenTask o, Activity activity)
    {
        outer = o;
        this.activity = activity;
    }

    public void onClick(View view)
    {
        SocialPlugin.closeWebView(activity);
        SocialPlugin.progressTwitterLogin_ = false;
    }
}
