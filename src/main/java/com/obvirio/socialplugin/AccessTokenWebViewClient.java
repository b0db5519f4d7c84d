package com.obvirio.socialplugin;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

// Takes the OAuth callback of the authorize page, gets the access token and saves it
class AccessTokenWebViewClient extends WebViewClient
{
    final RequestTokenTask outer;
    private final String callbackUri;
    private final Map<String, String> requestTokenMap;
    private final SortedMap<String, String> paramMap;
    private final String consumerSecret;
    private final Activity activity;
    private final String preferencesName;

    AccessTokenWebViewClient(RequestTokenTask o, String callbackUri, Map<String, String> requestTokenMap, SortedMap<String, String> paramMap, String consumerSecret, Activity activity, String preferencesName)
    {
        outer = o;
        this.callbackUri = callbackUri;
        this.requestTokenMap = requestTokenMap;
        this.paramMap = paramMap;
        this.consumerSecret = consumerSecret;
        this.activity = activity;
        this.preferencesName = preferencesName;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (!url.startsWith(callbackUri)) {
            return false;
        }
        final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        new Thread(new Runnable() {
            public void run()
            {
                if (verifier != null) {
                    getAccessToken(verifier);
                }
                SocialPlugin.closeWebView(activity);
                SocialPlugin.progressTwitterLogin_ = false;
            }
        }).start();
        return true;
    }

    private void getAccessToken(String verifier)
    {
        String uri = SocialPlugin.getTwitterAccessTokenUri();
        SortedMap<String, String> params = new TreeMap<String, String>(paramMap);
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
        params.put("oauth_nonce", String.valueOf(Math.random()));
        params.put("oauth_token", requestTokenMap.get("oauth_token"));
        params.put("oauth_verifier", verifier);
        String authorizationString = null;
        try {
            String paramString = "";
            for (Map.Entry<String, String> param : params.entrySet())
            {
                paramString += "&" + param.getKey() + "=" + param.getValue();
            }
            String secret = URLEncoder.encode(consumerSecret) + "&" + URLEncoder.encode(requestTokenMap.get("oauth_token_secret"));
            String data = "POST&" + URLEncoder.encode(uri, "UTF-8") + "&" + URLEncoder.encode(paramString.substring(1), "UTF-8");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
            String signature = URLEncoder.encode(Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.DEFAULT).trim(), "UTF-8");
            authorizationString = "OAuth oauth_signature=\"" + signature + "\"";
            for (Map.Entry<String, String> param : params.entrySet())
            {
                authorizationString += "," + param.getKey() + "=\"" + param.getValue() + "\"";
            }
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
            return;
        }
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("Authorization", authorizationString);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String response = null;
        try {
            response = httpClient.execute(httpPost, new RequestTokenResponseHandler(outer));
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
        }
        httpClient.getConnectionManager().shutdown();
        if (response == null) {
            return;
        }
        Matcher token = Pattern.compile("oauth_token=(.+?)(?:&|$)").matcher(response);
        Matcher tokenSecret = Pattern.compile("oauth_token_secret=(.+?)(?:&|$)").matcher(response);
        if (token.find() && tokenSecret.find()) {
            SocialPlugin.setPreferencesString(activity, preferencesName, "oauth_token", token.group(1));
            SocialPlugin.setPreferencesString(activity, preferencesName, "oauth_token_secret", tokenSecret.group(1));
            Log.d("SocialPlugin", "Logged in");
        }
    }
}
