package com.obvirio.socialplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

public class SocialPluginWebView extends WebView
{
    private final String httpScheme_ = "http://";
    private final String httpsScheme_ = "https://";
    private final String fileScheme_ = "file:///";
    
    public SocialPluginWebView(Context context, String resource, WebViewClient client)
    {
        super(context);
        
        WebSettings webSettings = getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        
        requestFocus(View.FOCUS_DOWN);
        
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        if (client != null) {
            setWebViewClient(client);
        }
        
        if (resource.startsWith(httpScheme_) || resource.startsWith(httpsScheme_)) {
            loadUrl(resource);
        }
        else if (resource.startsWith(fileScheme_)) {
            String fileName = resource.substring(fileScheme_.length());
            String html = null;
            
            Resources activityRes = getContext().getResources();
            AssetManager assets = activityRes.getAssets();
            try {
                InputStream is = assets.open(fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
    
                html = new String(buffer);
            } catch (Exception e) {
                Log.d("WebViewPluginView", e.toString());
            }
            
            // The asset base URL lets relative links and images in the page resolve against the
            // app's assets.
            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
        else {
            // Plain HTML strings get the same asset base URL, so they can reference bundled files.
            loadDataWithBaseURL("file:///android_asset/", resource, "text/html", "utf-8", null);
        }
    }
}
