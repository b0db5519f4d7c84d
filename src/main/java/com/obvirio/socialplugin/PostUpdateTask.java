/*
 * Posts a status message as an OAuth 1.0 signed form POST on a background thread. doInBackground
 * percent-encodes the message and adds it as status to the sorted oauth_ parameters only for the
 * HMAC-SHA1 signature. It then removes status, so the Authorization header carries just the oauth_
 * pairs while the body carries the raw message as a UTF-8 form field. PostUpdateResponseHandler
 * returns the reply body, which is only logged. The post progress flag is cleared when the work
 * ends or is cancelled, and SocialPlugin.asyncTask_ is cleared afterwards.
 */
package com.obvirio.socialplugin;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class PostUpdateTask extends AsyncTask<Void, Void, Void>
{
    final PostUpdateStarter outer;

    private final String consumerKey;
    private final String oauthToken;
    private final String message;
    private final String consumerSecret;
    private final String oauthTokenSecret;
    
    PostUpdateTask(PostUpdateStarter o, String consumerKey, String oauthToken, String message, String consumerSecret, String oauthTokenSecret)
    {
        outer = o;
        
        this.consumerKey = consumerKey;
        this.oauthToken = oauthToken;
        this.message = message;
        this.consumerSecret = consumerSecret;
        this.oauthTokenSecret = oauthTokenSecret;
    }
    
    @Override
	protected Void doInBackground(Void... params)
	{
        String uri;
        
        SortedMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("oauth_consumer_key", consumerKey);
        paramMap.put("oauth_signature_method", "HMAC-SHA1");
        paramMap.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
        paramMap.put("oauth_nonce", String.valueOf(Math.random()));
        paramMap.put("oauth_version", "1.0");
        paramMap.put("oauth_token", oauthToken);
        
        String encodedMessage = null;
        
        try {
            // Reshapes URLEncoder output into OAuth-style percent-encoding: for "a b*~" URLEncoder
            // gives "a+b*%7E", and the replacements turn it into "a%20b%2A~".
            encodedMessage = URLEncoder.encode(message, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
        }    
        
        Log.d(message, encodedMessage);
        
        // postData
        uri = SocialPlugin.getTwitterUpdateUri();
        String signature = null;
        
        // The value is already percent-encoded; the base string below encodes the whole parameter
        // string a second time, as OAuth signing does.
        paramMap.put("status", encodedMessage);
        
        try {
            String paramString = "";
            for (Map.Entry<String, String> param : paramMap.entrySet())
            {
                paramString += "&" + param.getKey() + "=" + param.getValue();
            }
            
            // The key is the encoded consumer secret, an ampersand, then the encoded token secret.
            String secret = URLEncoder.encode(consumerSecret) + "&" + URLEncoder.encode(oauthTokenSecret);
            
            // The sorted pairs, status included, are encoded as one string; restoring ~ keeps
            // tildes literal in the base string.
            String data = "POST&" + URLEncoder.encode(uri, "UTF-8") + "&" + URLEncoder.encode(paramString.substring(1), "UTF-8").replace("%7E", "~");
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // trim drops the newline Base64.DEFAULT appends before the signature is
            // percent-encoded.
            signature = URLEncoder.encode(Base64.encodeToString(rawHmac, Base64.DEFAULT).trim(), "UTF-8");
        } catch (Exception e) {
            Log.d("SocialPlugin", e.toString());
        }
        
        // Removing status after signing keeps it out of the header; it travels in the form body
        // instead.
        paramMap.remove("status");
        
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
        
        ArrayList<NameValuePair> postList = new ArrayList<NameValuePair>();
        // The unencoded message goes here because UrlEncodedFormEntity does its own encoding.
        postList.add(new BasicNameValuePair("status", message));
        
        HttpPost httpPost = new HttpPost(uri);
        
        try {
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setHeader("Authorization", authorizationString);
            httpPost.setEntity(new UrlEncodedFormEntity(postList, "UTF-8"));
        } catch(Exception e) {
            Log.d("SocialPlugin", e.toString());
            // A null request skips the network call below, leaving the response null.
            httpPost = null;
        }
        
        String httpPostResponse = null;
        
        if (httpPost != null) {
            Log.d("SocialPlugin", uri + " - " + authorizationString);
        
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            try {
                ResponseHandler<String> resHandler = new PostUpdateResponseHandler(this);
                httpPostResponse = httpClient.execute(httpPost, resHandler);
            } catch (Exception e) {
                Log.d("SocialPlugin", e.toString());
            } 
            
            // Shutting down the connection manager releases the connection whether or not execute
            // threw.
            httpClient.getConnectionManager().shutdown();
        }
        
        if (httpPostResponse != null && httpPostResponse.length() > 0)
        {
            Log.d("SocialPlugin", "Posted - " + httpPostResponse);
        }
	    
        // Cleared on the background thread for every outcome, including failed signing or network
        // errors.
        SocialPlugin.progressTwitterPost_ = false;
	    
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
	    // A cancelled task gets onCancelled instead of onPostExecute, so both shared fields are
	    // reset here.
	    SocialPlugin.progressTwitterPost_ = false;
	    SocialPlugin.asyncTask_ = null;
	}
}
