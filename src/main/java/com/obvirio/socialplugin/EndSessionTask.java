/*
 * Sends a signed OAuth 1.0 POST to the end-session URI on a background thread and, when the server
 * answers with a non-empty body, blanks the stored oauth_token and oauth_token_secret preferences.
 * doInBackground builds the oauth_ parameters, signs them with HMAC-SHA1 over the sorted base
 * string, puts them in the Authorization header and reads the reply through
 * EndSessionResponseHandler. The logout progress flag is cleared whether or not the request
 * succeeds, and SocialPlugin.asyncTask_ goes back to null after completion or cancellation.
 */
package com.obvirio.socialplugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class EndSessionTask extends AsyncTask<Void, Void, Void>
{
    final EndSessionStarter outer;

    private final String consumerKey;
    private final String oauthToken;
    private final String consumerSecret;
    private final String oauthTokenSecret;
    private final Activity activity;
    private final String preferencesName;
    
    EndSessionTask(EndSessionStarter o, String consumerKey, String oauthToken, String consumerSecret, String oauthTokenSecret, Activity activity, String preferencesName)
    {
        outer = o;

        this.consumerKey = consumerKey;
        this.oauthToken = oauthToken;
        this.consumerSecret = consumerSecret;
        this.oauthTokenSecret = oauthTokenSecret;
        this.activity = activity;
        this.preferencesName = preferencesName;
    }
    
    @Override
	protected Void doInBackground(Void... params)
	{
	    String uri;
	    
	    // TreeMap keeps the parameters sorted by name, the order OAuth needs in the signature base
	    // string; the header reuses the same order.
	    SortedMap<String, String> paramMap = new TreeMap<String, String>();
	    paramMap.put("oauth_consumer_key", consumerKey);
	    paramMap.put("oauth_signature_method", "HMAC-SHA1");
	    // Whole seconds since the epoch; for example 1500 ms gives 1.
	    paramMap.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
	    paramMap.put("oauth_nonce", String.valueOf(Math.random()));
	    paramMap.put("oauth_version", "1.0");
	    paramMap.put("oauth_token", oauthToken);
	    
	    // Create signature
	    uri = SocialPlugin.getTwitterEndSessionUri();
	    String signature = null;
	    
	    try {
	        String paramString = "";
	        for (Map.Entry<String, String> param : paramMap.entrySet())
	        {
	            // Each pair adds a leading ampersand, so keys a and b give "&a=1&b=2";
	            // substring(1) below drops the first one.
	            paramString += "&" + param.getKey() + "=" + param.getValue();
	        }
	        
	        // The signing key is the encoded consumer secret and the encoded token secret joined
	        // by an ampersand.
	        String secret = URLEncoder.encode(consumerSecret) + "&" + URLEncoder.encode(oauthTokenSecret);
	        
	        String data = "POST&" + URLEncoder.encode(uri, "UTF-8") + "&" + URLEncoder.encode(paramString.substring(1), "UTF-8");
	        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
	        Mac mac = Mac.getInstance(signingKey.getAlgorithm());
	        mac.init(signingKey);
	        byte[] rawHmac = mac.doFinal(data.getBytes());

	        // Base64.DEFAULT ends its output with a newline, which trim removes before the value
	        // is percent-encoded for the header.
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
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
        }
        
        Log.d("SocialPlugin", authorizationString);
        
        // Post request
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("Authorization", authorizationString);
        
        String httpPostResponse = null;
        
        if (httpPost != null) {
            Log.d("SocialPlugin", uri + " - " + authorizationString);
        
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            try {
                ResponseHandler<String> handler = new EndSessionResponseHandler(this);
                httpPostResponse = httpClient.execute(httpPost, handler);
            } catch (Exception e) {
                Log.d("SocialPlugin", e.toString());
            } 
            
            httpClient.getConnectionManager().shutdown();
        }
        
        // A null or empty body means the request failed or was refused, and the stored credentials
        // are kept.
        if (httpPostResponse != null && httpPostResponse.length() > 0)
        {
            Log.d("SocialPlugin", "Posted - " + httpPostResponse);
            
            // Writing empty strings discards the saved token and secret in the named preferences.
            SocialPlugin.setPreferencesString(activity, preferencesName, "oauth_token", "");
            SocialPlugin.setPreferencesString(activity, preferencesName, "oauth_token_secret", "");
        }
        
	    // Reset here on the background thread for both success and failure.
	    SocialPlugin.progressTwitterLogout_ = false;
        
        return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
	    // Runs on the main thread after doInBackground, releasing the shared slot that
	    // EndSessionStarter filled.
	    SocialPlugin.asyncTask_ = null;
	}
	
	@Override
	protected void onCancelled()
	{
	    SocialPlugin.progressTwitterLogout_ = false;
	    SocialPlugin.asyncTask_ = null;
	}
}
