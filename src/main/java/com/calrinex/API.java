/*
 * Wraps each server endpoint in a static method that builds a list of form fields and posts it,
 * mostly through the private send helper. That helper attaches the access-token header when one is
 * given, applies the timeouts, and turns the reply or any transport failure into an APIResponse.
 * The icon, banner and bulk-icon methods build their own requests and return raw bytes instead of
 * text. A status of 500 or above becomes ServerFailed, protocol errors become InvalidAPIParameter
 * and other I/O errors become ServerTooBusy, except in fetchAllIcons, which throws. Every call
 * blocks, and each creates and shuts down its own client, so no connection state is shared between
 * calls.
 */
package com.calrinex;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Package-private and all-static with no fields, so the only inputs are the method arguments and
 * the URIs obtained from Config.
 */
final class API {

	/**
	 * Goes through the two-argument send, so no access token is sent. The force flag becomes the
	 * literal "force" when true and an empty string when false, so the field is always present;
	 * asyncRegisterPhoneNumberWithSecret uses the same encoding.
	 */
	static APIResponse register(String id, String password, boolean force, String gameKey, String gameToken, String regId){

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", regId));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("force", force ? "force" : ""));
		return send(Config.urlAPIRegister(), params);
	}
	
	
	/**
	 * Also sent without a token. changePasswordCode is the only optional field: when it is null
	 * the field is left out entirely rather than sent empty, so a plain login carries no
	 * changePasswordCode field at all.
	 */
	static APIResponse login(String id, String password, String gameKey, String gameToken, String regId, String changePasswordCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", regId));
		params.add(new BasicNameValuePair("platform", "android"));
		if (changePasswordCode != null){
			params.add(new BasicNameValuePair("changePasswordCode", changePasswordCode));
		}
		return send(Config.urlAPILogin(), params);
	}

	/**
	 * Sent without a token and identifies the game only by key and token, with no user id or push
	 * id.
	 */
	public static APIResponse verifyPhoneNumber(String phoneNumber, String gameKey, String gameToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		return send(Config.verifyPhoneNumber(), params);
	}
	
	/**
	 * Unlike the login calls, this one needs the caller's access token, and only the uci goes in
	 * the body.
	 */
	public static APIResponse fetchChangePasswordCode(String uci, String accessToken){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uci", uci));
		return send(Config.passwordChangeCode(), params, accessToken);
	}
	
	
	/**
	 * Sends the same fields as register plus code and phoneNumber, with the uci sent under the
	 * name id; it is posted without an access token.
	 */
	public static APIResponse asyncRegisterPhoneNumberWithSecret(String uci, String password, String code, String phonenumber, boolean force, String gameKey, String gameToken, String regId) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", uci));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("phoneNumber", phonenumber));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", regId));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("force", force ? "force" : ""));
		return send(Config.regiserPhoneNumberBySecret(), params);
	}	
	
	/**
	 * A connection attempt gives up after 30 seconds and each socket read after 60 seconds. A
	 * timeout surfaces as an IOException, which the callers map to ServerTooBusy, or to a 505
	 * ServerErrorException in fetchAllIcons. fetchBanner sets the same values on its GET directly
	 * because this helper only accepts a post.
	 */
	private static void setTimeout(HttpPost post){
		HttpConnectionParams.setConnectionTimeout(post.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(post.getParams(), 60000);
		
	}
	
	
	public static APIResponse updateGraph(final Set<Uci> ucis, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ucis", ucis2Str(ucis)));
		return send(Config.urlUpdateGraph(), params, accessToken);
	}
	/**
	 * Joins the toString forms with commas and no spaces, in the set's iteration order: three ucis
	 * a, b and c give "a,b,c", and an empty set gives an empty string. The isFirst flag keeps a
	 * comma from leading the result.
	 */
	private static String ucis2Str(final Set<Uci> ucis){
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (Uci u : ucis){
			if (!isFirst){
				sb.append(',');
			} else {
				isFirst = false;
			}
			sb.append(u.toString());
		}
		return sb.toString();
	}

	/**
	 * Posts an empty form body; the only other thing sent is the access token header.
	 */
	public static APIResponse fetchFriends(final String accessToken) {
		return send(Config.urlFetchFriends(), new ArrayList<NameValuePair>(), accessToken);
		
	}

	/**
	 * Overload that takes both a period and a stage. The period is sent under the field name type,
	 * and the request goes to the global ranking URI rather than the stage URI used by the
	 * two-argument overload.
	 */
	public static APIResponse fetchRankingStage(String stage, String period, final String accessToken){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", period));
		params.add(new BasicNameValuePair("stage", stage));
		return send(Config.urlFetchRankingGlobal(), params, accessToken);
	}
		
	public static APIResponse fetchRanking(final String type, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		return send(Config.urlFetchRanking(), params, accessToken);
	}
	
	public static APIResponse fetchRankingStage(final String stage, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stage", stage));
		return send(Config.urlFetchRankingStage(), params, accessToken);
	}

	public static APIResponse friendLastScores(final String stage, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stage", stage));
		return send(Config.urlFriendLastScores(), params, accessToken);
	}
	public static APIResponse adddCommentToLastScore(final String comment, final String stage, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stage", stage));
		params.add(new BasicNameValuePair("comment", comment));
		return send(Config.urlAddCommentToLastScore(), params, accessToken);
	}
		

	public static APIResponse sendScore(final int score, final String code, final String stage, String json, final String enc, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("score", String.valueOf(score)));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("stage", stage));
		params.add(new BasicNameValuePair("result", "global"));
		params.add(new BasicNameValuePair("object", json));
		params.add(new BasicNameValuePair("auth", enc));
		return send(Config.urlSendScore(), params, accessToken);
	}

	/**
	 * String.valueOf turns a null displayName into the text "null" rather than leaving the field
	 * out.
	 */
	public static APIResponse updateDisplayName(String displayName, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("displayName", String.valueOf(displayName)));
		return send(Config.urlUpdateDisplayName(), params, accessToken);
	}

	/**
	 * Bypasses send because the body is raw image bytes rather than a form: the bitmap is
	 * compressed to PNG in memory and posted as it is. The quality argument 90 has no effect,
	 * since PNG is lossless. Here the token header is set even when it is null, unlike in send.
	 */
	public static APIResponse updateIcon(final Bitmap icon, final String accessToken) {
		try {
			HttpPost post = new HttpPost(Config.urlUpdateIcon());
			setTimeout(post);
			post.setHeader("x_calrinex_access_token", accessToken);

			DefaultHttpClient client = new DefaultHttpClient();

			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 90, os);
			byte[] imageData = os.toByteArray();

			post.setEntity(new ByteArrayEntity(imageData));

			HttpResponse res = client.execute(post);
			// The body is read before the shutdown below because shutting down the connection
			// manager releases the connection the entity is streamed from.
			String data = EntityUtils.toString(res.getEntity());
			int status = res.getStatusLine().getStatusCode();

			client.getConnectionManager().shutdown();

			if (status >= 500) {
				return new APIResponse(CalrinexError.ServerFailed, data);
			}
			return new APIResponse(data);
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}

	/**
	 * The id is appended as a path segment, so id 42 yields the icon URI followed by "/42";
	 * nothing is form-encoded. A status of 500 or above returns ServerFailed with an empty string
	 * and discards whatever body arrived; otherwise the bytes are returned as a binary response.
	 */
	public static APIResponse fetchIcon(final String calrinexId, final String accessToken) {
		try {
			HttpPost post = new HttpPost(Config.urlFetchIcon() + "/" + calrinexId);
			setTimeout(post);
			post.setHeader("x_calrinex_access_token", accessToken);

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse res = client.execute(post);

            byte[] data = EntityUtils.toByteArray(res.getEntity());
            client.getConnectionManager().shutdown();

			int status = res.getStatusLine().getStatusCode();

			client.getConnectionManager().shutdown();

			if (status >= 500) {
				return new APIResponse(CalrinexError.ServerFailed, "");
			}

			
			// Covers toByteArray returning null, which it does when the entity has no content
			// stream, so callers get an empty binary response instead of null data.
			if (data == null){
				return new APIResponse(new byte[0]);
			}

			return new APIResponse(data);
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}

	}
	
	public static APIResponse fetchAppBanner(final String appId, final String aspect, final String accessToken){
		try {
			// The path is the banner URI followed by appId and aspect as two segments, so appId x
			// and aspect y give the banner URI plus "/x/y".
			HttpPost post = new HttpPost(Config.urlFetchAppBanner() + "/" + appId + "/" + aspect);
			setTimeout(post);
			post.setHeader("x_calrinex_access_token", accessToken);

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse res = client.execute(post);
            byte[] data = EntityUtils.toByteArray(res.getEntity());
			int status = res.getStatusLine().getStatusCode();

			client.getConnectionManager().shutdown();

			if (status >= 500) {
				return new APIResponse(CalrinexError.ServerFailed, "");
			}
			client.getConnectionManager().shutdown();

			
			if (data == null){
				return new APIResponse(new byte[0]);
			}

			return new APIResponse(data);
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}
	
	/**
	 * Fetches an arbitrary URL with GET, so unlike the other methods it can reach hosts other than
	 * the API. A null or empty url returns an empty binary response at once, without making any
	 * request.
	 */
	public static APIResponse fetchBanner(String url, final String accessToken){
		
		try {
			if (url == null || url.equals("")){
				return new APIResponse(new byte[0]);
			}
			HttpGet get = new HttpGet(url);
			HttpConnectionParams.setConnectionTimeout(get.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(get.getParams(), 60000);
			
			// only the own API host gets the access token
			if (url.startsWith(Config.baseHost)){
				get.setHeader("x_calrinex_access_token", accessToken);
			}

			final DefaultHttpClient client = new DefaultHttpClient();
			// Redirects are followed so that a banner URL that bounces elsewhere still yields the
			// final bytes, and each redirected request passes through the interceptor below.
			HttpClientParams.setRedirecting(client.getParams(), true);
			// a redirect to another host does not carry the access token along
			client.addRequestInterceptor(new HttpRequestInterceptor() {
				// Runs before every request this client sends, including each redirect hop. The
				// header is kept only when Config.baseHost begins with the contacted target's
				// scheme, host and any port, followed by a slash.
				public void process(HttpRequest request, HttpContext context) {
					HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
					if (!Config.baseHost.startsWith(target.toURI() + "/")) {
						request.removeHeaders("x_calrinex_access_token");
					}
				}
			});

			HttpResponse res = client.execute(get);
            byte[] data = EntityUtils.toByteArray(res.getEntity());
			int status = res.getStatusLine().getStatusCode();

			client.getConnectionManager().shutdown();

			if (status >= 500) {
				return new APIResponse(CalrinexError.ServerFailed, "");
			}
			client.getConnectionManager().shutdown();

			if (data == null){
				return new APIResponse(new byte[0]);
			}

			return new APIResponse(data);

		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}

	/**
	 * Joins the ids with commas in the same way as ucis2Str and posts them as a single calrinexIds
	 * form field. Unlike every other method here, it throws transport failures as
	 * ServerErrorException, 400 for protocol errors and 505 for other I/O errors, instead of
	 * wrapping them in the response. A status of 500 or above still comes back as a ServerFailed
	 * response.
	 */
	public static APIResponse fetchAllIcons(final List<String> calrinexIds, final String accessToken) throws ServerErrorException{
		try {
			StringBuilder builder = new StringBuilder();
			
			boolean isFirst = true;
			for (String s: calrinexIds){
				if (!isFirst){
					builder.append(',');
				} else {
					isFirst = false;
				}
				builder.append(s.toString());
			}
			
			String idsStr = builder.toString();
			
			HttpPost post = new HttpPost(Config.urlFetchAllIcons());
			setTimeout(post);
			post.setHeader("x_calrinex_access_token", accessToken);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("calrinexIds", idsStr));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			DefaultHttpClient client = new DefaultHttpClient();

			final HttpResponse res = client.execute(post);

            byte[] data = EntityUtils.toByteArray(res.getEntity());
			final int status = res.getStatusLine().getStatusCode();

			client.getConnectionManager().shutdown();

			if (status >= 500) {
				return new APIResponse(CalrinexError.ServerFailed, "");
			}

			client.getConnectionManager().shutdown();

			if (data == null){
				return new APIResponse(new byte[0]);
			}

			return new APIResponse(data);
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			throw new ServerErrorException(400);
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			throw new ServerErrorException(505);
		}
	}
	public static APIResponse fetchDisplayName(String calrinexId, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("calrinexId", calrinexId));
		return send(Config.urlFetchDisplayName(), params, accessToken);
	}
	public static APIResponse sendPresent(final String toUserId, final String category, final String content, final String tmpl, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("to", toUserId));
		params.add(new BasicNameValuePair("category", category));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("pushNotificationTemplate", tmpl));
		return send(Config.urlSendPresent(), params, accessToken);
	}
	/**
	 * Sends an empty form body; presents and restorePresents differ only in the target URI.
	 */
	public static APIResponse presents(final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return send(Config.urlPresents(), params, accessToken);
	}
	public static APIResponse receivePresent(final String presentId, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("present", presentId));
		return send(Config.urlReceivePresent(), params, accessToken);
	}
	public static APIResponse deletePresent(final String presentId, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("present", presentId));
		return send(Config.urlDeletePresent(), params, accessToken);
	}
	
	public static APIResponse restorePresents(final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return send(Config.urlRestorePresents(), params, accessToken);
	}


	public static APIResponse inviteUser(final String code, final String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", code));
		return send(Config.urlInviteUser(), params, accessToken);
	}
	
	/**
	 * platform is fixed to android, as in the login and registration calls.
	 */
	public static APIResponse fetchRelatedItems(final String packageName, final String accessToken){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("packageName", packageName));
		params.add(new BasicNameValuePair("platform", "android"));
		return send(Config.urlFetchRelatedItems(), params, accessToken);
	}

	/**
	 * Shared path for all form-based calls. It posts params as a UTF-8 url-encoded body, adds the
	 * token header only when accessToken is non-null, and reads the whole reply as a string before
	 * shutting the client down. A status of 500 or more yields ServerFailed carrying the body; any
	 * lower status, including 4xx, is returned as a plain success, so callers must inspect the
	 * body themselves.
	 */
	private static APIResponse send(final URI uri, final List<NameValuePair> params, String accessToken) {
		try {
			final HttpPost post = new HttpPost(uri);
			if (accessToken != null){
				post.setHeader("x_calrinex_access_token", accessToken);
			}
			setTimeout(post);

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			final DefaultHttpClient client = new DefaultHttpClient();

			final HttpResponse res = client.execute(post);

			String data = EntityUtils.toString(res.getEntity());
			int status = res.getStatusLine().getStatusCode();

			client.getConnectionManager().shutdown();

			if (status >= 500) {
				return new APIResponse(CalrinexError.ServerFailed, data);
			}
			return new APIResponse(data);

		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}
	/**
	 * Overload for calls made without a token: passing null makes send skip the header.
	 */
	private static APIResponse send(final URI uri, final List<NameValuePair> params) {
		return send(uri, params, null);
	}
	/**
	 * Sends the uci and the password under the caller's access token.
	 */
	public static APIResponse addUciForLogin(String uci, String password,
			String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uci", uci));
		params.add(new BasicNameValuePair("password", password));
		return send(Config.urlAddUciForLogin(), params, accessToken);
	}

	/**
	 * Sends no fields besides the token header.
	 */
	public static APIResponse unbindFacebookAccount(String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return send(Config.urlUnbindFacebookAccount(), params, accessToken);
	}

	public static APIResponse unbindUci(String uci, String accessToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uci", uci));
		return send(Config.urlUnbindUci(), params, accessToken);
	}

}
