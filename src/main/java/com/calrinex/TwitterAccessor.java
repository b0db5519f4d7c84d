/*
 * Binds an Android activity to Twitter through twitter4j, covering OAuth login, session
 * persistence and fetching mutual followers. login either reuses a stored access token or fetches
 * a request token and opens the browser; the browser's redirect to the callback URL comes back
 * through onNewIntent, which swaps the verifier for an access token, stores it and calls
 * verifyCredential. verifyCredential caches the user id and reports success to the login callback.
 * Network calls run in AsyncTasks started from the UI thread, and results reach callbacks on that
 * thread.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.calrinex.security.AESCipher;
import com.calrinex.security.Hash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** provide sdk twitter bindings */
public class TwitterAccessor {

	/** cached twitter id of the logged in user */
	private String twitterId = null;

	/**
	 * Holds the names from the last successful friend fetch, keyed by Uci; each fetch replaces the
	 * whole map.
	 */
	private Map<Uci, String> freinds = new HashMap<Uci, String>();
	/**
	 * Picture URLs keyed by Uci. Each fetch adds to this map and never clears it, so entries from
	 * earlier fetches stay.
	 */
	private Map<Uci, String> pictures = new HashMap<Uci, String>();
	/**
	 * Shared by every network call; onNewIntent may replace it with a fresh instance that only has
	 * the consumer key set.
	 */
	private Twitter twitter = new TwitterFactory().getInstance();
	/**
	 * Set by login and read by onNewIntent, so the browser step must start before its redirect can
	 * be used.
	 */
	private RequestToken requestToken;
	private OnTwitterLoginCallback loginCallbak;
	
	public String _apiKey;
	public String _apiSecret;
	private String packageName;
	private Activity activity;
	
	/** init consumer key used to connect to calrinex for twitter */
	public void initializeTwitter(String apiKey, String apiSecret) {
		_apiKey = apiKey;
		_apiSecret = apiSecret;
		twitter.setOAuthConsumer(apiKey, apiSecret);
		AccessToken accessToken = getAccessToken();
		if (accessToken != null) {
			twitter.setOAuthAccessToken(accessToken);
			Log.d("Calrinex", "twitter set auth");
		}
		else {
			// With no stored token, the launching intent may already carry the OAuth redirect. It
			// is only handled if a login callback has been set.
			onNewIntent(activity.getIntent());
		}
		Log.d("Calrinex", "twitter init ok");
	}

	public TwitterAccessor(Activity mActivity) {
		activity = mActivity;
		packageName = activity.getPackageName();
	}

	/** login with twitter. asynchronous method. */
	public void login(OnTwitterLoginCallback onTwitterLoginCallback) {
		Log.d("Calrinex", "twitter login start");
		loginCallbak = onTwitterLoginCallback;
				
		AccessToken accessToken = getAccessToken();
		// A stored token alone is not enough here; a cached, non-empty user id is also needed to
		// skip the browser step.
		if (accessToken != null && getSelfId() != null && getSelfId().length() > 0) {
			twitter.setOAuthAccessToken(accessToken);
			verifyCredential();
		}
		else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("Calrinex", "twitter login run");

					AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String url = null;
							try {
								// Passing the callback URL makes the authorization page redirect
								// back into this app, where onNewIntent picks it up.
								requestToken = twitter.getOAuthRequestToken(getCallbackUrl());
								url = requestToken.getAuthorizationURL();
							} catch (TwitterException e) {
								Log.e("Calrinex", e.getMessage(), e);
							}
							return url;
						}

						@Override
						protected void onPostExecute(String url) {
							// A null URL means the request-token call threw, so no browser is
							// opened and the login callback is not called.
							if (url != null) {
								Log.d("Calrinex", "twitter request token fetched");
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								activity.startActivity(intent);
							} else {
								Log.e("Calrinex", "fail to launch browser");
							}
						}
					};
					task.execute();
				}
			});
		}
	}
	
	private AccessToken getAccessToken() {
		LocalDB db = new LocalDB(activity);
		String token = db.getTwitterAccessToken();
		String secret = db.getTwitterAccessTokenSecret();
		// The secret is stored in its AESCipher-encrypted form. If decryption returns null, the
		// raw stored value is used as is.
		if (secret != null && secret.length() > 0) {
			String decrypted = AESCipher.decrypt("", secret);
			if (decrypted != null) {
				secret = decrypted;
			}
		}
		// Returns a token only when both parts are non-empty, so a half-saved pair counts as
		// logged out.
		if (token != null && secret != null && token.length() > 0 && secret.length() > 0) {
			return new AccessToken(token, secret);
		}
		else {
			return null;
		}
	}
	
	private void saveAccessToken(AccessToken accessToken) {
		Calrinex.getLocalDB().setTwitterAccessToken(accessToken.getToken());
		Calrinex.getLocalDB().setTwitterAccessTokenSecret(
				AESCipher.encrypt("", accessToken.getTokenSecret()));
	}

	private String getCallbackUrl() {
		return "calrinex-" + packageName + "://twitter";
	}
	
	/** activity calls this when new intent launched */
	public void onNewIntent(final Intent intent) {
		// Only intents whose data starts with the callback URL are treated as OAuth redirects; all
		// others are ignored.
		if (intent != null
			&& intent.getData() != null
			&& intent.getData().toString().startsWith(getCallbackUrl())) {
			if (activity != null && loginCallbak != null) {
				Log.d("Calrinex", "onNewIntent");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("Calrinex", "twitter fetch acesss token start");

						// The browser returns the verifier as a query parameter. If it is missing,
						// the background task takes the cancel branch.
						final String verifier = intent.getData().getQueryParameter("oauth_verifier");
						AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
							@Override
							protected AccessToken doInBackground(String... params) {
								AccessToken accessToken = null;
								try {	
									if(requestToken != null && twitter != null && params[0]!= null)
										accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
									else{
										// With no verifier or request token, the login is treated
										// as cancelled. A new Twitter instance with only the
										// consumer key drops any half-finished OAuth state, and
										// the null result reports AuthFailed.
										Log.d("Calrinex", "User Cancelled Twitter Bind");
										twitter = null;
										twitter = new TwitterFactory().getInstance();
										twitter.setOAuthConsumer(_apiKey, _apiSecret);
									}

								} catch (TwitterException e) {
									Log.e("Calrinex", e.getMessage(), e);
								}
								return accessToken;
							}

							@Override
							protected void onPostExecute(AccessToken accessToken) {
								if (accessToken != null) {
									Log.d("Calrinex", "twitter fetch acesss token done");
									// The token is saved before verification, so a later login can
									// reuse it even if verifyCredential fails.
									saveAccessToken(accessToken);
									twitter.setOAuthAccessToken(accessToken);
									verifyCredential();
								} else {
									loginCallbak.onError(CalrinexError.AuthFailed, "login failed");
								}
							}
						};
						task.execute(verifier);
					}
				});
			}
		}
	}

	private void verifyCredential() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("Calrinex", "twitter verifyCredential run");
				AsyncTask<String, Void, User> task = new AsyncTask<String, Void, User>() {
					@Override
					protected User doInBackground(String... params) {
						User info = null;
						try {
							// On failure the error is posted to the UI thread from here and null
							// is returned, so onPostExecute stays silent instead of reporting
							// twice.
							info = twitter.verifyCredentials();
						} catch (final TwitterException e) {
							Log.e("Calrinex", e.getMessage(), e);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									loginCallbak.onError(CalrinexError.ServerFailed, e.getErrorMessage());
								}
							});
						}
						return info;
					}

					@Override
					protected void onPostExecute(User info) {
						if (info != null) {
							// The id is cached both in memory and in LocalDB, so getSelfId and
							// login's shortcut still work after a restart.
							twitterId = String.valueOf(info.getId());
							/* cache twitterId in localDB */
							Calrinex.getLocalDB().setCachedTwitterId(twitterId);
							loginCallbak.onSuccess(String.valueOf(info.getId()), info.getName());
						}
					}
				};
				task.execute();
			}
		});
	}
	
	public String getSelfId() {
		// Falls back to LocalDB once; if that returns null too, the next call reads it again.
		if (twitterId == null) {
			LocalDB db = Calrinex.getLocalDB();
			twitterId = db.getCachedTwitterId();
		}
		return twitterId;
	}
	
	public String getDefaultPassword() {
		// The password is derived only from the Twitter id, so it is the same every time for the
		// same account.
		if (getSelfId() == null) {
			throw new NullPointerException();
		}
		return Hash.encode(getSelfId());
	}

	public String getFriendName(Uci u) {
		return freinds.get(u);
	}

	public String getPictureUrl(Uci u) {
		return pictures.get(u);
	}
	
	
	
	//splits ids into arrays of at most num elements.
	static List<long[]> divideIdsBy(int num, List<Long> todivide) {
		// Example with num=100 and 250 ids: outLen=(249/100)+1=3, giving arrays of 100, 100 and
		// 50. An empty list makes outLen 1 but the loop never runs, so an empty list is returned.
		if (num < 1) {
			throw new IllegalArgumentException("illegal num to divide : " + num);
		}
		List<long[]> out = new ArrayList<long[]>();
		int count = 0;
		int tmpLen = todivide.size();
		int outLen = ((tmpLen - 1) / num) + 1;
		
		long[] array = null;
		for (long id : todivide) {
			if (count == 0) {
				// The final array is shortened to the remainder. This happens when all ids fit in
				// one short array, or when this is the last array and the count does not divide
				// evenly; an exact multiple like 200 gives two full arrays.
				if (tmpLen < num || (out.size() == outLen - 1 && tmpLen % num != 0)) {
					array = new long[tmpLen % num];
				}
				else {
					array = new long[num];
				}
			}
			array[count] = id;
			count++;
			if (count == array.length) {
				out.add(array);
				count = 0;
			}
		}
		return out;
	}

	/** fetch twitter friends. this is asynchronous method. */
	public void ayncFetchFreinds(final OnUpdateUciCallback callback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("Calrinex", "twitter ayncFetchFreinds run");
				AsyncTask<String, Void, List<User>> task = new AsyncTask<String, Void, List<User>>() {
					@Override
					protected List<User> doInBackground(String... params) {
						List<User> out = new ArrayList<User>();
						List<Long> mfreinds = new ArrayList<Long>();
						try {
							long id = Long.parseLong(getSelfId());
							Log.d("Calrinex", "friends of "+id);
							// Only the first cursor page (-1) of followers and of followed
							// accounts is read.
							IDs userIDsl = twitter.getFollowersIDs(id, -1);
							IDs userIDsr = twitter.getFriendsIDs(id, -1);
							Log.d("Calrinex", "friends l->" + userIDsl.getIDs().length + " r->" + userIDsr.getIDs().length);
							// Mutual followers are found by a nested scan, costing followers ×
							// followed comparisons, and the search stops at 1000 matches.
							search: for (long idl : userIDsl.getIDs()) {
								for (long idr : userIDsr.getIDs()) {
									if (idl == idr) {
										mfreinds.add(idr);
										if (mfreinds.size() >= 1000) {// no more than 1000
											break search;
										}
									}
								}
							}
							
							Log.d("Calrinex", "friends :" + mfreinds.size());
							// lookupUsers is called in batches of 100 ids, so up to 10 requests
							// are made for 1000 friends.
							List<long[]> devided = divideIdsBy(100, mfreinds);
							Log.d("Calrinex", "friend divded :" + devided.size());
							
							for (long[] ids : devided) {
								Log.d("Calrinex", "fetch friends :" + ids.length);
								ResponseList<User> users = twitter.lookupUsers(ids);
								for (User usr : users) {
									out.add(usr);
								}
							}
						} catch (final TwitterException e) {
							Log.e("Calrinex", e.getMessage(), e);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									callback.onError(CalrinexError.ServerFailed, e.getErrorMessage());
								}
							});
							// Null marks failure; onError has already been posted, so
							// onPostExecute skips onSuccess.
							out = null; //failed
						}
						return out;
					}

					@Override
					protected void onPostExecute(List<User> l) {
						if (l != null) {
							Map<Uci, String> map = new HashMap<Uci, String>();
							for (User u : l) {
								Uci uci = Uci.twitter(String.valueOf(u.getId()));
								String name = u.getName();
								Log.d("Calrinex", "tw friend :" + name);
								map.put(uci, name);
								
								String url = u.getMiniProfileImageURL();
								pictures.put(uci, url);
							}
							freinds = map;
							callback.onSuccess(map);
						}
					}
				};
				task.execute();
			}
		});
	}
	
	public boolean isSessionActive() {
		// Checks only local state, a stored token and a known id, without any network call, so a
		// revoked token still counts as active.
		return getAccessToken() != null && getSelfId() != null;
	}
}
