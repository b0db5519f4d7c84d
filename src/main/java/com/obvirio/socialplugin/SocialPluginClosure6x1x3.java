package com.obvirio.socialplugin;

import android.app.Activity;
import android.view.View;

// Closes the login web view without logging in
class SocialPluginClosure6x1x3 implements View.OnClickListener
{
    final RequestTokenTask outer;
    private final Activity activity;

    SocialPluginClosure6x1x3(RequestTokenTask o, Activity activity)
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
