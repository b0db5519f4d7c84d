package com.obvirio.socialplugin;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

// Reads the answer to the request token request
class RequestTokenResponseHandler implements ResponseHandler<String>
{
    final RequestTokenTask outer;

    RequestTokenResponseHandler(RequestTokenTask o)
    {
        outer = o;
    }

	@Override
	public String handleResponse(HttpResponse response)
	{
	    String result = null;
	    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        try
	        {
	            result = EntityUtils.toString(response.getEntity(), "UTF-8");
	        } catch (Exception e) {
	            Log.d("SocialPlugin", e.toString());
	        }
	    }
	    else
	    {
	        Log.d("SocialPlugin", "error - " + response.getStatusLine().getStatusCode());
	    }
	    return result;
	}
}
