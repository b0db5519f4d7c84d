/*
 * Performs the first OAuth 1.0 login step on a background thread: a signed POST to the
 * request-token URI, then parsing oauth_token and oauth_token_secret from the form-encoded reply.
 * With both values present, it opens a web view at the authenticate URI for that token. It hands
 * an AccessTokenWebViewClient the token map, the signed parameter map, the consumer secret and the
 * preferences name, and adds a CloseLoginListener. If either value is missing, the login progress
 * flag is cleared and nothing opens; on success the flag stays set. SocialPlugin.asyncTask_ is
 * cleared when the task finishes or is cancelled.
 */
package com.obvirio.socialplugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class RequestTokenTask extends AsyncTask<Void, Void, Void>
{
    final RequestTokenStarter outer;
    
    private final String consumerKey;
    private final String consumerSecret;
    private final Activity activity;
    private final String callbackUri;
    private final String preferencesName;
    
    RequestTokenTask(RequestTokenStarter o, String consumerKey, String consumerSecret, Activity activity, String callbackUri, String preferencesName)
    {
        outer = o;
        
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.activity = activity;
        this.callbackUri = callbackUri;
        this.preferencesName = preferencesName;
    }
    
    @Override
	protected Void doInBackground(Void... params)
	{
	    String uri;
	    
	    // This step sends no oauth_token entry; the same sorted map is also handed to
	    // AccessTokenWebViewClient below.
	    SortedMap<String, String> paramMap = new TreeMap<String, String>();
	    paramMap.put("oauth_consumer_key", consumerKey);
	    paramMap.put("oauth_signature_method", "HMAC-SHA1");
	    paramMap.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
	    paramMap.put("oauth_nonce", String.valueOf(Math.random()));
	    paramMap.put("oauth_version", "1.0");
	    
	    // Filled only from the server reply; both keys must be present for the web view to open.
	    Map<String, String> requestTokenMap = new TreeMap<String, String>();
	    
	    // Create signature
	    uri = SocialPlugin.getTwitterRequestTokenUri();
	    String signature = null;
	    
	    try {
	        String paramString = "";
	        for (Map.Entry<String, String> param : paramMap.entrySet())
	        {
	            // Builds "&k1=v1&k2=v2" in key order; substring(1) later removes the leading
	            // ampersand.
	            paramString += "&" + param.getKey() + "=" + param.getValue();
	        }
	        
	        // With no token secret yet, the key is the encoded consumer secret followed by a lone
	        // ampersand.
	        String secret = URLEncoder.encode(consumerSecret) + "&";
	        
	        String data = "POST&" + URLEncoder.encode(uri, "UTF-8") + "&" + URLEncoder.encode(paramString.substring(1), "UTF-8");
	        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
	        Mac mac = Mac.getInstance(signingKey.getAlgorithm());
	        mac.init(signingKey);
	        byte[] rawHmac = mac.doFinal(data.getBytes());

	        // trim drops the newline Base64.DEFAULT appends, then the value is percent-encoded for
	        // the header.
	        signature = URLEncoder.encode(Base64.encodeToString(rawHmac, Base64.DEFAULT).trim(), "UTF-8");
	    } catch (Exception e) {
	        Log.d("SocialPlugin", e.toString());
	    }
	    
	    String authorizationString = "OAuth oauth_signature=\"" + signature + "\"";
        
        try {
            for (Map.Entry<String, String> param : paramMap.entrySet())
            {
                authorizationString += "," + param.getKey() + "=\"" + param.getValue() + "\"";
            }
            Log.d("SocialPlugin", authorizationString);
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
        }
        
        // Post request
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("Authorization", authorizationString);
        
        String httpPostResponse = null;
        
        if (httpPost != null) {
            Log.d("SocialPlugin", uri + " - " + authorizationString);
        
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            try {
                ResponseHandler<String> handler = new RequestTokenResponseHandler(this);
                httpPostResponse = httpClient.execute(httpPost, handler);
            } catch (Exception e) {
                Log.d("SocialPlugin", e.toString());
            } 
            
            httpClient.getConnectionManager().shutdown();
        }
        
        // A null or empty reply skips parsing and leaves the map empty, so the check below ends
        // the task.
        if (httpPostResponse != null && httpPostResponse.length() > 0)
        {
            // The response carries the token secret, so it is not logged
            Log.d("SocialPlugin", "Posted");
            
            // Because = must follow oauth_token directly, this never matches oauth_token_secret.
            // The lazy group stops at the next ampersand or at the end, so
            // "oauth_token=abc&oauth_token_secret=def" yields abc.
            Pattern pattern = Pattern.compile("oauth_token=(.+?)(?:&|$)");
            Matcher matcher = pattern.matcher(httpPostResponse);
            
            if (matcher.find())
            {
                requestTokenMap.put("oauth_token", matcher.group(1)); 
            }
            
            // From the same example this yields def; a missing key leaves no map entry.
            pattern = Pattern.compile("oauth_token_secret=(.+?)(?:&|$)");
            matcher = pattern.matcher(httpPostResponse);
            
            if (matcher.find())
            {
                requestTokenMap.put("oauth_token_secret", matcher.group(1)); 
            }
        }
        
        if (requestTokenMap.get("oauth_token") == null || requestTokenMap.get("oauth_token_secret") == null) {
            // The failed login clears the flag here; on the success path it stays set for the web
            // view stage.
            SocialPlugin.progressTwitterLogin_ = false;
            return null;
        }
        
        WebViewClient client = new AccessTokenWebViewClient(this, callbackUri, requestTokenMap, paramMap, consumerSecret, activity, preferencesName);
        View.OnClickListener listener = new CloseLoginListener(this, activity);
        // The authenticate URI is built from the parsed request token.
        SocialPlugin.openWebView(activity, SocialPlugin.getTwitterAuthenticateUri(requestTokenMap.get("oauth_token")), client, listener);
        
        return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
	    SocialPlugin.asyncTask_ = null;
	}
	
	@Override
	protected void onCancelled()
	{
	    // A cancelled task gets onCancelled instead of onPostExecute, so the flag and the shared
	    // task field are reset here.
	    SocialPlugin.progressTwitterLogin_ = false;
	    SocialPlugin.asyncTask_ = null;
	}
}
