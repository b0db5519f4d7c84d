/*
 * Bridges the game to the server: nearly every public method starts an AsyncTask whose
 * doInBackground calls a static API method, usually with the stored access token, and whose
 * onPostExecute parses the JSON reply, screens it with checkStatus or checkStatusLogin, updates
 * LocalDB, the synced uci table and in-memory caches, and then calls the caller's callback. The
 * access token, calrinex id and server public key are loaded lazily from LocalDB and held in
 * fields; the token and key are stored encrypted with AESCipher. initialize must run first,
 * because LocalDB, SyncedUciDBHelper and FileCache are all opened with the context it sets.
 * Methods that begin with checkAuth throw IllegalStateException on the caller's thread unless both
 * a token and an id exist, which in practice means a register or login flow has succeeded. Icon
 * files in FileCache are named from the user id plus the last-updated time held in
 * cacheIconLastUpdated, so that map decides which cached file counts as current.
 */
package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.calrinex.security.AESCipher;
import com.calrinex.security.RSACipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpAPIAccessor implements APIAccessor {

	/**
	 * Set by initialize; null until then, in which case getAccessToken returns null and
	 * saveAccessToken does nothing.
	 */
	private Context context;

	/**
	 * Sent with register, login and phone verification requests, together with gameToken, to
	 * identify the game to the server.
	 */
	private String gameKey;
	private String gameToken;
	/**
	 * In-memory copy of the player's id; filled by saveCalrinexId after login or register, or
	 * reloaded by getCalrinexId when null or empty.
	 */
	private String calrinexId;
	/**
	 * Null means not loaded yet: getAccessToken then tries LocalDB. initialize resets it so the
	 * next read goes back to storage.
	 */
	private String accessToken;

	/**
	 * Raw key bytes decoded from the server's Base64 "publicKey"; when present, scores are sent
	 * RSA-encrypted, otherwise AES-encrypted.
	 */
	private byte[] publicKey;

	private List<Friend> cachedFriends = new ArrayList<Friend>();

	private List<RankingItem> cachedRanking = new ArrayList<RankingItem>();

	private Map<String, Bitmap> cacheAppBanners = new HashMap<String, Bitmap>();
	/**
	 * Maps a calrinex id to its icon's last-updated time. The time becomes part of the icon's
	 * cache file name, so a new time makes the old file no longer match. Synchronized because
	 * asyncFetchIcon reads and writes it from a background thread while the onPostExecute handlers
	 * write it on the main thread.
	 */
	private Map<String, Date> cacheIconLastUpdated = Collections.synchronizedMap(new HashMap<String, Date>());

	private Map<Uci, String> cacheCalrinexIds = new HashMap<Uci, String>();

	/**
	 * Maps a calrinex id to its uci; filled by login, register, friend and ranking parsing, and
	 * read in asyncFetchIcon's background thread to decide whether a facebook picture can stand in
	 * for a missing icon.
	 */
	private Map<String, Uci> cacheUcis = Collections.synchronizedMap(new HashMap<String, Uci>());

	/**
	 * Only stores the arguments and drops the in-memory token; nothing is read from storage until
	 * a getter needs it.
	 */
	@Override
	public void initialize(Context context, String gameKey, String gameToken) {
		this.context = context;
		this.gameKey = gameKey;
		this.gameToken = gameToken;
		this.accessToken = null;
	}

	/**
	 * Lazily decrypts the stored token the first time it is needed. If nothing is stored or
	 * decryption yields null, the field stays null and the next call tries again, so
	 * isLoggedinMember reports false. It is called from background threads inside the tasks as
	 * well as from the main thread.
	 */
	private String getAccessToken() {
		if (context == null)
			return null;

		if (accessToken == null) {
			LocalDB db = new LocalDB(context);

			String enc = db.getAccessToken();
			if (enc != null) {
				String dec = AESCipher.decrypt("", enc);
				if (dec != null) {
					accessToken = dec;
				}
			}
		}
		return accessToken;
	}

	/**
	 * Updates the field and the stored copy together; passing null clears both, as checkStatus
	 * does on "auth failed" and asyncUnbindUci does when no binding is left.
	 */
	private void saveAccessToken(String mAccessToken) {
		if (context == null)
			return;

		accessToken = mAccessToken;

		LocalDB db = new LocalDB(context);

		if (mAccessToken == null) {
			db.setAccessToken(null);
			return;
		}

		db.setAccessToken(AESCipher.encrypt("", mAccessToken));
	}

	/**
	 * Same lazy pattern as getAccessToken: the first call decrypts the stored key bytes, and a
	 * null result leaves the field null, which makes asyncSendScoreWithStage fall back to AES.
	 */
	private byte[] getPublicKey() {
		if (publicKey == null) {
			LocalDB db = new LocalDB(context);

			String saved = db.getPublicKey();
			if (saved != null) {
				byte[] dec = AESCipher.decryptBytes("", saved);
				if (dec != null) {
					publicKey = dec;
				}
			}

		}
		return publicKey;
	}

	/**
	 * Keeps the key in memory and writes an AES-encrypted copy to LocalDB so it survives restarts.
	 */
	private void savePublicKey(byte[] keydata) {
		publicKey = keydata;

		LocalDB db = new LocalDB(context);
		db.setPublicKey(AESCipher.encrypt("", keydata));
	}

	/**
	 * Resends a score that was stored as unsent. The decrypted text is "score,stage", where the
	 * stage part may be absent or the literal "null"; for example "1200,stage3" gives score 1200
	 * with stage "stage3", and "1200,null" gives score 1200 sent without a stage.
	 */
	private void asyncSendScoreIfUnSent() {
		checkAuth();

		LocalDB db = new LocalDB(context);
		String scoreStr = db.getUnSentScore();

		// Nothing is pending: no request is made.
		if (scoreStr == null || scoreStr.length() < 1) {
			return;
		}
		String[] scoreStrs = AESCipher.decrypt("", scoreStr).split(",");
		String stage = null;
		if (scoreStrs.length > 1 && !scoreStrs[1].equals("null")) {
			stage = scoreStrs[1];
		}
		int score = Integer.parseInt(scoreStrs[0]);

		// The result is ignored. A success clears the stored score inside asyncSendScoreWithStage;
		// a failure leaves it stored, so the next login, register or ranking fetch tries again.
		OnSendScoreCallback cb = new OnSendScoreCallback() {

			@Override
			public void onSuccess(List<RankingItem> rankingItems,
					Date currentRankingTimeLimit) {
			}

			@Override
			public void onError(CalrinexError error, String msg) {
			}

		};
		// No stage goes through asyncSendScore, which passes an empty stage string.
		if (stage == null)
			asyncSendScore(score, "", cb);
		else
			asyncSendScoreWithStage(score, stage, "", cb);
	}

	/**
	 * Registers the given uci and password. On success it stores the token, id, invite code,
	 * public key, icon time and ranking settings, reconciles the bound-account flags, resends any
	 * pending score, and reports the new id.
	 */
	@Override
	public void asyncRegister(final Uci uci, final String password,
			final boolean force, final OnLoginCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "register start");
				// The GCM registration id read from LocalDB is sent along with the request.
				LocalDB db = new LocalDB(context);
				String regId = db.getGCMRegisterId();

				// A null uci becomes an error response instead of an exception on the worker
				// thread, so it reaches callback.onError in onPostExecute.
				if (uci == null) {
					return new APIResponse(CalrinexError.InvalidAPIParameter,
							"empty uci");
				}
				return API.register(uci.toString(), password, force, gameKey,
						gameToken, regId);
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				// Transport errors are reported with the response's own error code and an empty
				// message; an empty body is reported as ServerTooBusy.
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatusLogin(res, callback)) {
						return;
					}

					LocalDB db = Calrinex.getLocalDB();

					// The token and id must be saved first: getCalrinexId below and the checkAuth
					// inside asyncSendScoreIfUnSent both depend on them.
					saveAccessToken(res.getString("accessToken"));

					saveCalrinexId(res);

					db.setInviteCode(res.getString("inviteCode"));

					parsePublicKey(res, db);

					// A zero or negative value means the user has no uploaded icon, so no time is
					// cached for them.
					long lastIconUpdatedAt = res.getLong("lastIconUpdatedAt");
					if (0L < lastIconUpdatedAt) {
						cacheIconLastUpdated.put(getCalrinexId(), new Date(
								lastIconUpdatedAt));
					}

					parseRankingSettings(res, db);
					db.setRegistered();

					// Brings the local facebook, twitter and phone flags and synced rows in line
					// with the server's bound list.
					checkUcis(db, res.getJSONArray("ucis"), uci);

					// Runs only after the token and id are stored, since its checkAuth would
					// otherwise throw.
					asyncSendScoreIfUnSent();

					cacheUcis.put(getCalrinexId(), uci);

					callback.onSuccess(getCalrinexId());

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Updates the in-memory id and the LocalDB copy together, so getCalrinexId finds it after a
	 * restart.
	 */
	private void saveCalrinexId(JSONObject res) throws JSONException {
		calrinexId = res.getString("calrinexId");

		LocalDB db = new LocalDB(context);
		db.setCalrinexId(calrinexId);
	}

	/**
	 * The server sends the key as Base64; the decoded bytes are what RSACipher.encrypt receives in
	 * asyncSendScoreWithStage.
	 */
	private void parsePublicKey(JSONObject res, LocalDB db)
			throws JSONException {
		String pubKeyStrBase64 = res.getString("publicKey");
		if (pubKeyStrBase64 != null) {
			savePublicKey(Base64.decode(pubKeyStrBase64, Base64.DEFAULT));
		}
	}

	/**
	 * Classifies each server-side uci by the first type it matches and sets one flag per type.
	 * When LocalDB says facebook or phone is bound but the server list lacks it, synced rows of
	 * that type are deleted; for example, a stored facebook flag with a server list holding only a
	 * phone uci removes the "facebook" rows and clears the flag.
	 */
	private void checkUcis(LocalDB db, JSONArray list, Uci loginUci)
			throws JSONException {
		boolean bindFacebook = false;
		boolean bindPhoneNumber = false;
		boolean bindTwitter = false;

		for (int i = 0; i < list.length(); i++) {
			Uci uci = new Uci(list.getString(i));
			if (uci.isFacebook()) {
				bindFacebook = true;
			} else if (uci.isPhone()) {
				bindPhoneNumber = true;
			} else if (uci.isTwitter()) {
				bindTwitter = true;
			}
		}

		if (db.hasBindedFacebook() && !bindFacebook) {
			SyncedUciDBHelper udb = new SyncedUciDBHelper(context);
			udb.removeUciByType("facebook");
			udb.close();
		}
		if (db.hasBindedPhoneNumber() && !bindPhoneNumber) {
			SyncedUciDBHelper udb = new SyncedUciDBHelper(context);
			udb.removeUciByType("phone");
			udb.close();
		}

		// The facebook and twitter flags always follow the server list; the phone flag is
		// overwritten only when the login itself used a phone uci.
		db.setBindedFacebook(bindFacebook);
		db.setBindedTwitter(bindTwitter);
		if (loginUci.isPhone())
			db.setBindedPhoneNumber(bindPhoneNumber);
	}

	/**
	 * Screens a normal reply: it returns true only for status "ok". Otherwise it reports exactly
	 * one error: Maintenance, a mapped message, or ServerFailed for any unknown message.
	 */
	private boolean checkStatus(JSONObject res, CalrinexCallback callback)
			throws JSONException {
		String status = res.getString("status");
		if (status.equals("maintenance")) {
			callback.onError(CalrinexError.Maintenance,
					res.getString("message"));
			return false;
		} else if (!status.equals("ok")) {
			String message = res.getString("message");
			if (message.equals("already invited")) {
				callback.onError(CalrinexError.AlreadyInvited, message);
				return false;
			} else if (message.equals("invalid parameter")) {
				callback.onError(CalrinexError.InvalidAPIParameter, message);
				return false;
			} else if (message.equals("auth failed")) {
				// Clearing the token makes isLoggedinMember false, so later calls that begin with
				// checkAuth throw until the player logs in again.
				saveAccessToken(null);
				callback.onError(CalrinexError.AuthFailed, message);
				return false;
			}
			callback.onError(CalrinexError.ServerFailed,
					message);
			return false;
		}
		return true;
	}

	/**
	 * Login and register variant of checkStatus with its own message table. Unlike checkStatus,
	 * "invalid password" reports AuthFailed but leaves the stored token in place.
	 */
	private boolean checkStatusLogin(JSONObject res, CalrinexCallback callback)
			throws JSONException {
		String status = res.getString("status");
		if (status.equals("maintenance")) {
			callback.onError(CalrinexError.Maintenance,
					res.getString("message"));
			return false;
		} else if (!status.equals("ok")) {
			String message = res.getString("message");
			if (message.equals("invalid gametoken")) {
				callback.onError(CalrinexError.InvalidGameToken, message);
				return false;
			} else if (message.equals("already registered")) {
				callback.onError(CalrinexError.AlreadyRegistered, message);
				return false;
			} else if (message.equals("invalid password")) {
				callback.onError(CalrinexError.AuthFailed, message);
				return false;
			} else if (message.equals("not registered")) {
				callback.onError(CalrinexError.NotRegistered, message);
				return false;
			}
			callback.onError(CalrinexError.ServerFailed,
					message);
			return false;
		}
		return true;
	}

	/**
	 * Copies the ranking period, close day, weekday and time, notification counts and the two
	 * start-of-ranking templates into LocalDB. Any missing key throws JSONException, which the
	 * caller reports as "corrupt response".
	 */
	private void parseRankingSettings(JSONObject res, LocalDB db)
			throws JSONException {
		db.setRankingType(res.getString("rankingPeriodType"));
		db.setRankingCloseDay(res.getInt("rankingCloseDay"));
		db.setRankingCloseDayOfWeek(res.getInt("rankingCloseDayOfWeek"));
		db.setRankingCloseTime(res.getString("rankingCloseTime"));

		db.setRankingNotificationTimesDaily(res
				.getInt("rankingTimesStartNotificationDaily"));
		db.setRankingNotificationTimesWeekly(res
				.getInt("rankingTimesStartNotificationWeekly"));
		db.setRankingNotificationTimesMonthly(res
				.getInt("rankingTimesStartNotificationMonthly"));
		db.setRankingTemplateStart1(res.getString("templateStartNewRanking1"));
		db.setRankingTemplateStart2(res.getString("templateStartNewRanking2"));
	}

	/**
	 * Phone registration that also sends a code and the number itself. The uci is built from the
	 * number, and on success the number is saved as verified. Unlike asyncRegister, it does not
	 * add the id to cacheUcis.
	 */
	@Override
	public void asyncRegisterPhoneNumberWithSecret(final String code,
			final String phonenumber, final String password,
			final boolean force, final OnLoginCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "register start");
				LocalDB db = new LocalDB(context);
				String regId = db.getGCMRegisterId();

				// The same phone uci is built again after the reply for checkUcis, so the
				// phone-bound flag is always updated on this path.
				Uci uci = Uci.phone(phonenumber);
				return API.asyncRegisterPhoneNumberWithSecret(uci.toString(),
						password, code, phonenumber, force, gameKey, gameToken,
						regId);
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatusLogin(res, callback)) {
						return;
					}

					LocalDB db = Calrinex.getLocalDB();

					saveAccessToken(res.getString("accessToken"));
					saveCalrinexId(res);
					db.setInviteCode(res.getString("inviteCode"));
					parsePublicKey(res, db);
					long lastIconUpdatedAt = res.getLong("lastIconUpdatedAt");
					if (0L < lastIconUpdatedAt) {
						cacheIconLastUpdated.put(getCalrinexId(), new Date(
								lastIconUpdatedAt));
					}

					parseRankingSettings(res, db);
					db.setVerifiedPhoneNumber(phonenumber);
					db.setRegistered();

					checkUcis(db, res.getJSONArray("ucis"),
							Uci.phone(phonenumber));

					asyncSendScoreIfUnSent();
					callback.onSuccess(getCalrinexId());

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Asks the server to start verifying a number. No token is used and checkAuth is not called,
	 * so it works before login; on success the number is stored as sent.
	 */
	@Override
	public void asyncVerifyPhoneNumber(final String phoneNumber,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.verifyPhoneNumber(phoneNumber, gameKey, gameToken);
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					LocalDB db = Calrinex.getLocalDB();

					db.setSentPhoneNumber(phoneNumber);
					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Fetches a code from the server for the given uci and hands it to the callback; asyncLogin
	 * accepts such a code as its changePasswordCode argument.
	 */
	@Override
	public void asyncFetchChangePasswordCode(final Uci uci,
			final OnFetchPasswordChangeCodeCallback callback) {

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "register start");

				return API.fetchChangePasswordCode(uci.toString(),
						getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess(res.getString("code"));

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Logs in with a uci and password, optionally with a change-password code. It saves the same
	 * session data as asyncRegister and also reconciles the friend count, but it does not resend a
	 * pending score.
	 */
	@Override
	public void asyncLogin(final Uci uci, final String password,
			final String changePasswordCode, final OnLoginCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "login start");
				LocalDB db = new LocalDB(context);
				String regId = db.getGCMRegisterId();

				if (uci == null) {
					return new APIResponse(CalrinexError.InvalidAPIParameter,
							"empty uci");
				}
				return API.login(uci.toString(), password, gameKey, gameToken,
						regId, changePasswordCode);
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatusLogin(res, callback)) {
						return;
					}

					LocalDB db = Calrinex.getLocalDB();

					saveAccessToken(res.getString("accessToken"));
					saveCalrinexId(res);
					db.setInviteCode(res.getString("inviteCode"));
					parsePublicKey(res, db);
					long lastIconUpdatedAt = res.getLong("lastIconUpdatedAt");
					if (0L < lastIconUpdatedAt) {
						cacheIconLastUpdated.put(getCalrinexId(), new Date(
								lastIconUpdatedAt));
					}

					// If the server reports fewer friends than the stored count, every synced uci
					// row is deleted before the count is replaced; for example, a stored 12 and a
					// server value of 9 clears the table and stores 9.
					int friendcount = res.getInt("friendCount");
					if (friendcount < db.getFriendCount()) {
						SyncedUciDBHelper sdb = new SyncedUciDBHelper(context);
						sdb.removeAllUci();
						sdb.close();
					}

					db.setFriendCount(friendcount);
					parseRankingSettings(res, db);
					db.setRegistered();

					checkUcis(db, res.getJSONArray("ucis"), uci);

					cacheUcis.put(getCalrinexId(), uci);

					callback.onSuccess(getCalrinexId());

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Binds another uci to the logged-in account. checkAuth runs on the caller's thread before the
	 * task starts, so an unauthenticated call throws here instead of reaching the callback.
	 */
	@Override
	public void addUciForLogin(final Uci uci, final String password,
			final OnLoginCallback callback) {
		checkAuth();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "login start");

				if (uci == null) {
					return new APIResponse(CalrinexError.InvalidAPIParameter,
							"empty uci");
				}
				return API.addUciForLogin(uci.toString(), password,
						getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);

					LocalDB db = new LocalDB(context);

					// Handled inline instead of through checkStatus: "already binded" maps to
					// AlreadyRegistered, and every other failure to AuthFailed, without clearing
					// the token.
					String status = res.getString("status");
					if (status.equals("maintenance")) {
						callback.onError(CalrinexError.Maintenance,
								res.getString("message"));
						return;
					} else if (!status.equals("ok")) {
						String message = res.getString("message");
						if (message.equals("already binded")) {
							callback.onError(CalrinexError.AlreadyRegistered,
									message);
							return;
						}
						callback.onError(CalrinexError.AuthFailed, message);
						return;
					}

					String oldAt = getAccessToken();
					String newAt = res.getString("accessToken");

					// The bound flag is set from the uci that was passed in, not from a server
					// list.
					if (uci.isFacebook())
						db.setBindedFacebook(true);
					else if (uci.isPhone())
						db.setBindedPhoneNumber(true);
					else if (uci.isTwitter())
						db.setBindedTwitter(true);

					cacheUcis.put(getCalrinexId(), uci);

					// When the server issues a different token, the flow continues as a full
					// asyncLogin with the new uci and password, and that login's result reaches
					// the same callback; otherwise the current id is reported straight away.
					if (newAt != null && !oldAt.equals(newAt)) {
						asyncLogin(uci, password, null, callback);
					} else {
						callback.onSuccess(calrinexId);
					}

				} catch (JSONException e) {
					Log.e("Calrinex", e.getMessage(), e);
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Unbinds one uci on the server and then removes the matching local rows and flag. Unbinding a
	 * phone also removes the "email" rows.
	 */
	@Override
	public void asyncUnbindUci(final Uci uci, final SimpleCalrinexCallback callback) {
		checkAuth();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "unbind uci");

				return API.unbindUci(uci.toString(), getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					LocalDB ldb = new LocalDB(context);
					SyncedUciDBHelper db = new SyncedUciDBHelper(context);
					if (uci.isFacebook()) {
						db.removeUciByType("facebook");
						ldb.setBindedFacebook(false);
					} else if (uci.isPhone()) {
						db.removeUciByType("phone");
						db.removeUciByType("email");
						ldb.setBindedPhoneNumber(false);
					} else if (uci.isTwitter()) {
						db.removeUciByType("twitter");
						ldb.setBindedTwitter(false);
					}
					db.close();

					// With no facebook or phone binding and no device id left, the account is
					// treated as unregistered and the token is cleared, so isLoggedinMember
					// becomes false. The twitter flag is not part of this test.
					if (!ldb.hasBindedFacebook()
							&& !ldb.hasBindedPhoneNumber()
							&& (ldb.getDeviceId() == null)) {

						ldb.setRegistered(false);

						// clear accesstoken
						saveAccessToken(null);
					}

					callback.onSuccess();

				} catch (JSONException e) {
					Log.e("Calrinex", e.getMessage(), e);
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Facebook-specific unbind: on success it removes the facebook rows and flag and also clears
	 * the cached facebook id; registration state and token are left as they are.
	 */
	@Override
	public void unbindFacebookAccount(final SimpleCalrinexCallback callback) {
		checkAuth();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				Log.d("Calrinex", "login start");

				return API.unbindFacebookAccount(getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					SyncedUciDBHelper db = new SyncedUciDBHelper(context);
					db.removeUciByType("facebook");
					db.close();

					LocalDB ldb = new LocalDB(context);
					ldb.setBindedFacebook(false);
					ldb.setCachedFacebookId(null);
					callback.onSuccess();

				} catch (JSONException e) {
					Log.e("Calrinex", e.getMessage(), e);
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Local half of asyncUpdateGraph, run after the server accepted the set. Facebook ucis get a
	 * Friend holding only the name from Calrinex.getFacebookFriendName; other ucis take the Friend
	 * from the device accessor. Every uci is then written with that name to the synced table, and
	 * the friends are returned in the set's iteration order.
	 */
	private void asyncUpdateGraphLocal(final Set<Uci> ucis,
			final OnUpdateGrapheCallback callback) {

		AsyncTask<String, Integer, List<Friend>> task = new AsyncTask<String, Integer, List<Friend>>() {
			@Override
			protected List<Friend> doInBackground(String... params) {
				List<Friend> friends = new ArrayList<Friend>();

				Map<Uci, String> uciAndName = new HashMap<Uci, String>();

				for (Uci u : ucis) {
					if (u.isFacebook()) {
						Friend f = new Friend();
						String n = Calrinex.getFacebookFriendName(u);
						f.setDisplayName(n);
						uciAndName.put(u, n);
						friends.add(f);
					} else {
						Friend f = Calrinex.getDeviceAccessor().getFriendFromUci(
								u);
						uciAndName.put(u, f.getDisplayName());
						friends.add(f);
					}
				}
				Log.d("Calrinex", "synced names:" + ucis.size());

				SyncedUciDBHelper db = new SyncedUciDBHelper(context);
				for (Uci u : ucis) {
					db.addUci(u.toString(), uciAndName.get(u));
				}
				db.close();
				Log.d("Calrinex", "synced ucis:" + ucis.size());

				return friends;
			}

			@Override
			protected void onPostExecute(List<Friend> friends) {
				callback.onSuccess(friends);
			}
		};
		task.execute();
	}

	/**
	 * Sends the uci set to the server first. The local write and the success callback happen only
	 * after an "ok" reply, through asyncUpdateGraphLocal, so a failed request leaves the synced
	 * table unchanged.
	 */
	@Override
	public void asyncUpdateGraph(final Set<Uci> ucis,
			final OnUpdateGrapheCallback callback) {
		checkAuth();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.updateGraph(ucis, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					asyncUpdateGraphLocal(ucis, callback);// successできるのは確定

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();

	}

	/**
	 * Builds Friend objects from the server's list and records each id and uci in both directions
	 * plus any icon time. The stored friend count is only raised here, never lowered; for example,
	 * 7 friends with a stored 5 stores 7, while 3 friends leaves 5.
	 */
	@Override
	public void asyncFetchFriends(final OnFetchFriendsCallback callback) {
		checkAuth();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.fetchFriends(getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					List<Friend> friends = new ArrayList<Friend>();
					JSONArray list = res.getJSONArray("friends");

					LocalDB db = new LocalDB(context);
					SyncedUciDBHelper udb = new SyncedUciDBHelper(context);
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);

						Uci uci = new Uci(obj.getString("uci"));
						String name = obj.getString("displayName");
						Log.d("Calrinex", uci.toString() + " " + name);
						String id = String.valueOf(obj.getInt("calrinexId"));
						cacheCalrinexIds.put(uci, id);
						cacheUcis.put(id, uci);

						String option = obj.getString("option");

						// The player's own entry is marked by comparing ids, which changes how
						// getFriendFromJson picks the display name.
						boolean isSelf = id.equals(getCalrinexId());
						Friend f = getFriendFromJson(udb, uci, name, isSelf);

						long lastIconUpdatedAt = obj
								.getLong("lastIconUpdatedAt");
						if (0L < lastIconUpdatedAt) {
							f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
							cacheIconLastUpdated
									.put(id, new Date(lastIconUpdatedAt));
						}

						f.setOption(option);
						f.setCalrinexId(id);
						f.setUsingApp(obj.getBoolean("usingApp"));

						friends.add(f);
					}
					udb.close();

					if (friends.size() > db.getFriendCount())
						db.setFriendCount(friends.size());

					callback.onSuccess(friends);

				} catch (JSONException e) {
					Log.d("Calrinex", "parse failed: " + e.toString());
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Fetches a ranking of the given type. The pending-score resend is started first, so its task
	 * is queued before this one's request.
	 */
	@Override
	public void asyncFetchRanking(final String type,
			final OnFetchRankingCallback callback) {
		checkAuth();

		asyncSendScoreIfUnSent();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.fetchRanking(type, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					Date currentRankingTimeLimit = extractCurrentRankingTimeLimit(res);
					ArrayList<RankingItem> rankings = extractRanking(res, false);
					LocalDB db = new LocalDB(context);
					// Counts every row except one as a friend, which assumes the player's own row
					// is in the list; 6 rows gives 5. Like asyncFetchFriends, it only raises the
					// stored count.
					int friendsCount = rankings.size() - 1;
					if (friendsCount > db.getFriendCount()) {
						db.setFriendCount(friendsCount);
					}
					callback.onSuccess(rankings, currentRankingTimeLimit);

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				} catch (ParseException e) {
					callback.onError(CalrinexError.ServerFailed,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Stage ranking: the reply is not read for a time limit, so onSuccess always receives null for
	 * it.
	 */
	@Override
	public void asyncFetchRankingStage(final String stage,
			final OnFetchRankingCallback callback) {
		checkAuth();

		asyncSendScoreIfUnSent();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.fetchRankingStage(stage, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					ArrayList<RankingItem> rankings = extractRanking(res, false);
					callback.onSuccess(rankings, null);

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Like asyncFetchRanking but for one stage within a given period; the time limit is parsed and
	 * passed on.
	 */
	@Override
	public void asyncFetchRankingPeriodAndStage(final String rankingTypePeriod,
			final String stage, final OnFetchRankingCallback callback) {
		checkAuth();

		asyncSendScoreIfUnSent();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.fetchRankingStage(stage, rankingTypePeriod,
						getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					Date currentRankingTimeLimit = extractCurrentRankingTimeLimit(res);
					ArrayList<RankingItem> rankings = extractRanking(res, false);
					callback.onSuccess(rankings, currentRankingTimeLimit);

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				} catch (ParseException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Shorthand for the "current" ranking type.
	 */
	@Override
	public void asyncFetchRanking(final OnFetchRankingCallback callback) {
		checkAuth();
		asyncFetchRanking("current", callback);
	}

	/**
	 * Sends a score with an empty stage string.
	 */
	@Override
	public void asyncSendScore(int score, String jsonStr,
			final OnSendScoreCallback callback) {
		asyncSendScoreWithStage(score, "", jsonStr, callback);
	}

	/**
	 * Sends the plain score together with an encrypted copy, plus a flag naming the scheme. RSA
	 * with the server's public key is used when one is stored; otherwise AES keyed with the
	 * player's calrinex id. On success it clears the pending score, records the send time and
	 * schedules a ranking alarm at the returned time limit.
	 */
	@Override
	public void asyncSendScoreWithStage(final int score, final String stage,
			final String jsonStr, final OnSendScoreCallback callback) {
		checkAuth();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				String enc;
				String code;

				byte[] publicKey = getPublicKey();
				if (publicKey == null) {
					enc = "aes";
					code = AESCipher.encrypt(getCalrinexId(),
							String.valueOf(score));
				} else {
					enc = "rsa";
					code = RSACipher.encrypt(publicKey, String.valueOf(score));
				}

				return API.sendScore(score, code, stage, jsonStr, enc,
						getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					LocalDB db = new LocalDB(context);
					// Cleared as soon as the status is "ok", before the ranking is parsed, so a
					// later parse failure does not make the score go out again.
					db.setUnSentScore(null);

					Date currentRankingTimeLimit = extractCurrentRankingTimeLimit(res);
					ArrayList<RankingItem> rankings = extractRanking(res, false);

					db.setLastSendSentScoreTime(new Date());
					AlarmReciever.addRankingAlarm(context,
							currentRankingTimeLimit, "ranking");

					callback.onSuccess(rankings, currentRankingTimeLimit);

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				} catch (ParseException e) {
					callback.onError(CalrinexError.ServerFailed,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Fetches friends' last scores for a stage; extractRanking reads the "scores" array and each
	 * friend's comment instead of "ranking".
	 */
	@Override
	public void asyncFetchRankingLastScores(final String stage,
			final OnFetchRankingCallback callback) {
		checkAuth();
		asyncSendScoreIfUnSent();

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.friendLastScores(stage, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					ArrayList<RankingItem> rankings = extractRanking(res, true);
					callback.onSuccess(rankings, null);

				} catch (JSONException e) {
					Log.d("Calrinex", e.getMessage());
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Attaches a comment to the player's last score for a stage; no checkAuth runs before the
	 * request.
	 */
	@Override
	public void asyncAddCommentToLastScore(final String stage, final String comment, final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.adddCommentToLastScore(comment, stage, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	@Override
	public void asyncUpdateDisplayName(final String displayName,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.updateDisplayName(displayName, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Uploads a new icon. On success it deletes the player's cached icon file, which is named with
	 * the old time, and forgets that time. The next asyncFetchIcon for the player's own id then
	 * finds no time and, because the id is the player's own, fetches from the server over HTTP.
	 */
	@Override
	public void asyncUpdateIcon(final Bitmap icon,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.updateIcon(icon, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					Date date = cacheIconLastUpdated.get(getCalrinexId());
					if (date != null) {
						removeCachedImage("icon" + getCalrinexId(),
								date.getTime());
					}

					cacheIconLastUpdated.remove(getCalrinexId());

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Reloads from LocalDB when the field is null or empty; the result can still be null before
	 * any login or register has saved an id.
	 */
	@Override
	public String getCalrinexId() {
		if (calrinexId == null || calrinexId.length() < 1) {
			LocalDB db = new LocalDB(context);
			calrinexId = db.getCalrinexId();
			if (calrinexId != null)
				Log.d("Calrinex", "loaded id:" + calrinexId);
		}

		return calrinexId;
	}

	/**
	 * True only when both a token and an id can be found; checkAuth relies on this.
	 */
	@Override
	public boolean isLoggedinMember() {
		return getAccessToken() != null && getCalrinexId() != null;
	}

	@Override
	public List<Friend> getFriendsCached() {
		return cachedFriends;
	}

	@Override
	public List<RankingItem> getRankingCached() {
		return cachedRanking;
	}

	/**
	 * Throws on the calling thread, so the methods that use it fail before any task is started.
	 */
	private void checkAuth() {
		if (!isLoggedinMember()) {
			throw new IllegalStateException("no auth");
		}
	}

	/**
	 * Turns an "app" item into a RelatedApp with its package and class names, usage flag and
	 * friends using it. Unlike the other parsers, it stores each friend's icon time only on the
	 * Friend and not in cacheIconLastUpdated.
	 */
	private RelatedApp parseRelatedApp(JSONObject obj) throws JSONException {
		RelatedApp item = new RelatedApp();
		item.setAppId(obj.getString("id"));
		item.setPackageName(obj.getString("androidPackageName"));
		item.setClassName(obj.getString("androidClassName"));
		item.setUsing(obj.getBoolean("isUsing"));

		item.setUrl(item.getUrl());

		List<Friend> friends = new ArrayList<Friend>();
		JSONArray friendRes = obj.getJSONArray("friends");
		SyncedUciDBHelper udb = new SyncedUciDBHelper(context);
		for (int k = 0; k < friendRes.length(); k++) {
			JSONObject obj2 = friendRes.getJSONObject(k);

			String id = String.valueOf(obj2.getInt("calrinexId"));
			Uci uci = new Uci(obj2.getString("uci"));
			String name = obj2.getString("displayName");

			long lastIconUpdatedAt = obj2.getLong("lastIconUpdatedAt");

			Friend f = getFriendFromJson(udb, uci, name,
					id.equals(getCalrinexId()));
			if (0L < lastIconUpdatedAt) {
				f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
			}
			f.setCalrinexId(id);
			friends.add(f);
		}
		udb.close();
		item.setFriends(friends);

		return item;
	}

	/**
	 * Loads an image by URL, using the file cache first. Cached files are named with the
	 * related-items expiry time, so a new expiry makes earlier files miss. asyncFetchIcon also
	 * uses this for facebook pictures.
	 */
	@Override
	public void asyncFetchBanner(final String url,
			final OnFetchImageCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				try {
					// On a cache hit the bytes come from disk and no network request is made.
					if (existsCachedImageRelatedItem(url)) {
						return new APIResponse(getCachedImageRelatedItem(url));
					}

					return API.fetchBanner(url, getAccessToken());
				} catch (Exception e) {
					Log.e("Calrinex", e.getMessage(), e);
					return new APIResponse(CalrinexError.ServerTooBusy,
							e.getMessage());
				}
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				try {
					final byte[] img = data.getBinaryData();
					if (data.isError()) {
						callback.onError(data.getError(), "");
						return;
					}

					// An empty byte array, which is what getCachedImage returns on a read failure,
					// is reported as ObjectNotFound.
					if (img == null || img.length < 1) {
						callback.onError(CalrinexError.ObjectNotFound,
								"no response");
						return;
					}

					Bitmap icon = BitmapFactory.decodeByteArray(img, 0,
							img.length);
					if (icon == null) {
						callback.onError(CalrinexError.ServerTooBusy,
								"corrupt response");
						return;
					}

					// Only bytes that decoded into a bitmap are written, and the write runs on its
					// own thread so onPostExecute is not held up by disk work.
					if (!existsCachedImageRelatedItem(url)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								saveCachedImageRelatedItem(url, img);
							}
						}).start();
					}

					callback.onSuccess(url, icon);

				} catch (Exception e) {
					Log.e("Calrinex", e.getMessage(), e);
					return;
				}

			}

		};
		task.execute();
	}

	/**
	 * Banner files are keyed by the current related-items expiry read from LocalDB.
	 */
	private boolean existsCachedImageRelatedItem(String url) {
		LocalDB db = new LocalDB(context);
		long expire = db.getCachedRelatedItemsExpired().getTime();
		return existsCachedImage(url, expire);
	}

	/**
	 * Checks whether the file for this url and time exists in FileCache.
	 */
	private boolean existsCachedImage(String url, long expire) {
		String name = getCacheName(url, expire);
		FileCache cache = new FileCache(context);
		return cache.exists(name);
	}

	private void saveCachedImageRelatedItem(String url, byte[] data) {
		LocalDB db = new LocalDB(context);
		long expire = db.getCachedRelatedItemsExpired().getTime();
		saveCachedImage(url, data, expire);
	}

	/**
	 * A write failure is only logged, so the next lookup simply misses the cache.
	 */
	private void saveCachedImage(String url, byte[] data, long expire) {
		try {
			String name = getCacheName(url, expire);
			FileCache cache = new FileCache(context);
			cache.save(name, data);
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
	}

	private byte[] getCachedImageRelatedItem(String url) {
		LocalDB db = new LocalDB(context);
		long expire = db.getCachedRelatedItemsExpired().getTime();
		return getCachedImage(url, expire);
	}

	/**
	 * Returns an empty array instead of throwing when the read fails; callers treat empty data as
	 * not found.
	 */
	private byte[] getCachedImage(String url, long expire) {
		try {
			String name = getCacheName(url, expire);
			FileCache cache = new FileCache(context);
			return cache.load(name);
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
			return new byte[0];
		}
	}

	private void removeCachedImage(String url, long expire) {
		String name = getCacheName(url, expire);
		FileCache cache = new FileCache(context);
		cache.delete(name);
	}

	/**
	 * URL-encodes the key and appends the time, so the result can be used as a file name; for
	 * example "a/b?c" with time 1000 becomes "a%2Fb%3Fc_1000", and icons use keys such as
	 * "icon42_1000". UTF-8 is always supported by Java, so the catch is not reached in practice.
	 */
	private String getCacheName(String url, long expire) {
		try {
			return URLEncoder.encode(url, "UTF-8") + "_" + expire;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Serves the stored JSON while the current time is before the stored expiry, and otherwise
	 * asks the server for this package's related items. Either way the reply is parsed the same
	 * way below.
	 */
	@Override
	public void asyncFetchRelatedItems(
			final OnFetchRelatedItemsCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {

				LocalDB db = new LocalDB(context);
				String data = db.getCachedRelatedItems();
				if (data != null
						&& System.currentTimeMillis() < db
								.getCachedRelatedItemsExpired().getTime()) {
					return new APIResponse(data);
				}

				return API.fetchRelatedItems(context.getPackageName(),
						getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					LocalDB db = new LocalDB(context);
					// Stored again after every successful parse, including a reply served from
					// storage, in which case the same JSON and expiry are written back.
					db.setCachedRelatedItems(json);
					db.setCachedRelatedItemsExpired(res.getLong("nextUpdateAt"));

					JSONArray list = res.getJSONArray("items");

					List<RelatedItem> items = new ArrayList<RelatedItem>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);

						RelatedItem item;
						String type = obj.getString("type");
						// App items get banner URLs built from the app id, using the same URL for
						// normal and high resolution. Every other type is created by
						// RelatedItem.factoryFromType and reads its two banner objects and a link
						// URL from the JSON.
						if (type.equals("app")) {
							item = parseRelatedApp(obj);

							RelatedApp app = (RelatedApp) item;

							String landscape = Config.urlFetchAppBanner() + "/"
									+ app.getAppId() + "/" + "landscape";
							item.setBannerUrlLandscape(landscape);
							item.setBannerUrlLandscapeHightResolution(landscape);
							String portrait = Config.urlFetchAppBanner() + "/"
									+ app.getAppId() + "/" + "portrait";
							item.setBannerUrlPortrait(portrait);
							item.setBannerUrlPortraitHightResolution(portrait);
						} else {
							item = RelatedItem.factoryFromType(type);

							JSONObject banenr = obj.getJSONObject("bannerUrl");
							item.setBannerUrlLandscape(banenr
									.getString("landscape"));
							item.setBannerUrlPortrait(banenr
									.getString("portrait"));
							JSONObject banenrHigh = obj
									.getJSONObject("bannerUrlHighResolution");
							item.setBannerUrlLandscapeHightResolution(banenrHigh
									.getString("landscape"));
							item.setBannerUrlPortraitHightResolution(banenrHigh
									.getString("portrait"));

							item.setUrl(obj.getString("url"));
						}

						item.setPosition(obj.getInt("position"));
						item.setSizeType(obj.getInt("size"));
						item.setShowUntil(new Date(obj.getLong("showUntil")));
						item.setShowAsNewUntil(new Date(obj
								.getLong("showAsNewUntil")));

						items.add(item);
					}

					callback.onSuccess(items);

				} catch (JSONException e) {
					Log.d("Calrinex", "rec parse failed: " + e.toString());
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Fetches an app banner straight from the server with no file cache, and keeps the decoded
	 * bitmap in memory keyed by id.
	 */
	@Override
	public void asyncFetchAppBanner(final String id, final String aspect,
			final OnFetchImageCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.fetchAppBanner(id, aspect, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				final byte[] img = data.getBinaryData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (img == null || img.length < 1) {
					callback.onError(CalrinexError.ObjectNotFound, "no response");
					return;
				}

				Bitmap icon = BitmapFactory.decodeByteArray(img, 0, img.length);
				if (icon == null) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}

				cacheAppBanners.put(String.valueOf(id), icon);
				callback.onSuccess(String.valueOf(id), icon);
			}

		};
		task.execute();
	}

	/**
	 * Resolves a user's icon along one of three paths: a cached file matching the known icon time;
	 * a facebook picture for another user whose icon time is unknown; or a direct HTTP fetch.
	 */
	@Override
	public void asyncFetchIcon(final String calrinexId,
			final OnFetchImageCallback callback) {

		// Read on the calling thread when the method is called, so a time recorded later by the
		// background thread does not change which cache file is looked for.
		final Date lastUpdated = cacheIconLastUpdated.get(calrinexId);
		final String cacheUrl = "icon" + calrinexId;

		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				if (lastUpdated != null
						&& existsCachedImage(cacheUrl, lastUpdated.getTime())) {
					return new APIResponse(getCachedImage(cacheUrl,
							lastUpdated.getTime()));
				}

				// Reached when there is no usable cache file. Another user with no recorded icon
				// time is treated as having no uploaded icon, so only a facebook uci has a picture
				// to fall back on; a non-facebook uci gives ObjectNotFound.
				if (!cacheIconLastUpdated.containsKey(calrinexId)
						&& !calrinexId.equals(getCalrinexId())) {
					Uci u = cacheUcis.get(calrinexId);

					if (u != null && u.isFacebook()) {
						String url = Calrinex.getFacebookFriendPictureUrl(u);
						if (url == null)
							return new APIResponse(CalrinexError.ObjectNotFound,
									"");

						Log.d("Calrinex", "asyncFetchIcon fetch from facebook->:"
								+ calrinexId);
						asyncFetchBanner(url, new OnFetchImageCallback() {
							@Override
							public void onSuccess(String id, Bitmap image) {
								callback.onSuccess(calrinexId, image);
							}

							@Override
							public void onError(CalrinexError error, String errorDetail) {
								callback.onError(error, errorDetail);
							}
						});
						// Marker response: error None with no bytes. onPostExecute sees this and
						// returns silently, because the nested asyncFetchBanner callback reports
						// the result.
						return new APIResponse(CalrinexError.None, "");
					} else {
						return new APIResponse(CalrinexError.ObjectNotFound, "");
					}
				} else {
					Log.d("Calrinex", "asyncFetchIcon http start->:" + calrinexId);
					APIResponse res = API.fetchIcon(calrinexId, getAccessToken());

					byte[] data = res.getBinaryData();
					if (!res.isError()) {
						if (data != null && data.length > 0) {
							// If no time was known, the current time is recorded so this download
							// has a cache name and later calls find the file.
							if (lastUpdated == null)
								cacheIconLastUpdated.put(calrinexId, new Date());

							saveCachedImage(cacheUrl, data,
									cacheIconLastUpdated.get(calrinexId)
											.getTime());
						}
					}

					return res;
				}
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				// Matches only the marker from the facebook path; real responses carry bytes or an
				// error code.
				if (data.getError() == CalrinexError.None
						&& data.getBinaryData() == null) {
					return;
				}

				final byte[] img = data.getBinaryData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (img == null || img.length < 1) {
					callback.onError(CalrinexError.ObjectNotFound, "no response");
					return;
				}

				Bitmap icon = BitmapFactory.decodeByteArray(img, 0, img.length);
				if (icon == null) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}

				callback.onSuccess(calrinexId, icon);
			}

		};
		task.execute();
	}

	/**
	 * Requests icons for many ids in one call; a ServerErrorException becomes a ServerFailed
	 * response.
	 */
	@Override
	public void asyncFetchAllIcons(final List<String> calrinexIds,
			final OnFetchAllIconsCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				try {
					return API.fetchAllIcons(calrinexIds, getAccessToken());
				} catch (ServerErrorException e) {
					return new APIResponse(CalrinexError.ServerFailed, e.getMessage());
				}
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				final byte[] img = data.getBinaryData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (img == null || img.length < 1) {
					callback.onError(CalrinexError.ObjectNotFound, "no response");
					return;
				}

				try {
					Map<String, Bitmap> map = parseIdBinaryMap(img);
					callback.onSuccess(map);
				} catch (IOException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Reads a packed list: a count, then for each entry an id, a byte length and that many image
	 * bytes, with every int little-endian. A length of 0 maps the id to null. Images are written
	 * to the file cache only for ids whose icon time is already known, since the file name needs
	 * that time.
	 */
	private Map<String, Bitmap> parseIdBinaryMap(byte[] data)
			throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);

		Map<String, Bitmap> map = new HashMap<String, Bitmap>();
		int count = readInt(bis);
		for (int i = 0; i < count; i++) {
			String id = String.valueOf(readInt(bis));
			int size = readInt(bis);
			if (size > 0) {
				byte[] imgData = new byte[size];
				bis.read(imgData);
				Bitmap icon = BitmapFactory.decodeByteArray(imgData, 0,
						imgData.length);

				Date last = cacheIconLastUpdated.get(id);
				if (last != null)
					saveCachedImage("icon" + id, imgData, last.getTime());

				map.put(id, icon);
			} else {
				map.put(id, null);
			}
		}

		return map;
	}

	// reads a little-endian 32-bit int
	private int readInt(ByteArrayInputStream bis) {
		int i, ch;
		int base = 0;
		for (i = 0; i < 4; i++) {
			ch = bis.read();
			ch &= 0xFF;
			ch <<= 8 * i;
			base += ch;
		}

		return base;
	}

	/**
	 * Fetches one user's display name and passes it to the callback with the id it was asked for.
	 */
	@Override
	public void asyncFetchDisplayName(final String calrinexId,
			final OnFetchDisplayNameCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.fetchDisplayName(calrinexId, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					String displayName = res.getString("displayName");
					callback.onSuccess(calrinexId, displayName);

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Lists the player's presents. Each sender becomes a Friend; an id of "0" marks a sender
	 * without an account, which gets only a display name, and its uci is not read.
	 */
	@Override
	public void asyncFetchPresents(final OnFetchPresentsCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.presents(getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					ArrayList<Present> presents = new ArrayList<Present>();
					JSONArray list = res.getJSONArray("presents");

					SyncedUciDBHelper udb = new SyncedUciDBHelper(context);
					for (int i = 0; i < list.length(); i++) {
						Present item = new Present();
						JSONObject obj = list.getJSONObject(i);

						item.setId(obj.getString("id"));
						item.setCategory(obj.getString("category"));
						item.setContent(obj.getString("content"));
						item.setSentAt(new Date(obj.getLong("presentAt")));

						JSONObject friendRes = obj.getJSONObject("friend");
						String userId = String.valueOf(friendRes
								.getInt("calrinexId"));
						String name = friendRes.getString("displayName");
						Uci uci = null;

						Friend f;
						// Real senders also get their icon time recorded, as in the friend and
						// ranking parsers.
						if (!userId.equals("0")) {
							uci = new Uci(friendRes.getString("uci"));

							long lastIconUpdatedAt = friendRes
									.getLong("lastIconUpdatedAt");

							f = getFriendFromJson(udb, uci, name,
									userId.equals(getCalrinexId()));
							if (0L < lastIconUpdatedAt) {
								cacheIconLastUpdated.put(userId, new Date(
										lastIconUpdatedAt));
								f.setLastIconUpdatedAt(new Date(
										lastIconUpdatedAt));
							}
						} else {
							f = new Friend();
							f.setDisplayName(name);
						}
						f.setCalrinexId(userId);

						item.setSentFrom(f);

						presents.add(item);
					}
					udb.close();

					callback.onSuccess(presents);

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Sends a present to another user. A target equal to the player's own id is refused without a
	 * request.
	 */
	@Override
	public void asyncSendPresent(final String toUserId,
			final String category, final String content, final String tmpl,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				if (toUserId.equals(getCalrinexId())) {
					// Returning null tells onPostExecute to report the self-send case; the check
					// there runs before data is used.
					return null;
				}
				return API.sendPresent(toUserId, category, content, tmpl,
						getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				if (data == null && toUserId.equals(getCalrinexId())) {
					callback.onError(CalrinexError.InvalidAPIParameter, "cannot send present to yourself");
					return;
				}

				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Marks a present as received on the server; the reply is only checked for status.
	 */
	@Override
	public void asyncReceivePresent(final String presentId,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.receivePresent(presentId, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Deletes a present on the server; the reply is only checked for status.
	 */
	@Override
	public void asyncDeletePresent(final String presentId,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.deletePresent(presentId, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Asks the server to restore presents; the reply is only checked for status.
	 */
	@Override
	public void asyncRestorePresents(final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.restorePresents(getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Parses ranking rows and records ids, ucis and icon times along the way. It reads "scores"
	 * plus a per-friend comment when hasComment is set, and "ranking" otherwise.
	 */
	private ArrayList<RankingItem> extractRanking(JSONObject res,
			boolean hasComment) throws JSONException {
		ArrayList<RankingItem> rankings = new ArrayList<RankingItem>();
		JSONArray list;
		if (hasComment){
			list = res.getJSONArray("scores");
		}else{
			list = res.getJSONArray("ranking");
		}

		LocalDB db = new LocalDB(context);
		SyncedUciDBHelper udb = new SyncedUciDBHelper(context);

		// Holds the name of the most recent non-self row with a name. When the player's own row is
		// reached, that name is stored as the rival; for example rows A, B, self store "B", and a
		// player ranked first stores null.
		String rivalName = null;
		for (int i = 0; i < list.length(); i++) {
			RankingItem item = new RankingItem();
			JSONObject obj = list.getJSONObject(i);
			item.setRank(obj.getInt("rank"));
			item.setScore(obj.getInt("score"));
			String lastStage = obj.getString("lastStage");

			JSONObject friendRes = obj.getJSONObject("friend");
			Uci uci = new Uci(friendRes.getString("uci"));
			String name = friendRes.getString("displayName");
			String id = String.valueOf(friendRes.getInt("calrinexId"));
			cacheCalrinexIds.put(uci, id);
			cacheUcis.put(id, uci);
			long lastIconUpdatedAt = friendRes.getLong("lastIconUpdatedAt");
			String option = friendRes.getString("option");
			boolean isFriend = obj.getBoolean("isFriend");
			item.setFriend(isFriend);
			if (hasComment) {
				item.setComment(friendRes.getString("comment"));
			}

			boolean isSelf = id.equals(getCalrinexId());

			item.setSelf(isSelf);
			if (isSelf)
				db.setRankingRivalName(rivalName);

			Friend f = getFriendFromJson(udb, uci, name, isSelf);
			if (!isSelf && f.getDisplayName() != null
					&& !f.getDisplayName().equals(""))
				rivalName = f.getDisplayName();

			if (0L < lastIconUpdatedAt) {
				f.setLastIconUpdatedAt(new Date(lastIconUpdatedAt));
				cacheIconLastUpdated.put(id, new Date(lastIconUpdatedAt));
			}

			f.setLastStage(lastStage);
			f.setOption(option);
			f.setCalrinexId(id);

			item.setUser(f);

			rankings.add(item);
		}
		udb.close();

		return rankings;
	}

	/**
	 * Picks a display name. For non-facebook ucis and for the player, the server's name is used,
	 * or if it is empty the Friend comes from the device accessor instead. For other facebook
	 * ucis, an empty server name falls back to the name stored in the synced table, which may also
	 * be null.
	 */
	private Friend getFriendFromJson(SyncedUciDBHelper udb, Uci uci,
			String name, boolean isSelf) {
		Friend f = new Friend();
		if (!uci.isFacebook() || isSelf) {
			if (name == null || name.length() < 1) {
				return Calrinex.getDeviceAccessor().getFriendFromUci(uci);
			}
			f.setDisplayName(name);
		} else {
			if (name == null || name.length() < 1) {
				name = udb.getDisplayName(uci.toString());
				if (name == null && isSelf) {
					name = "";
				}
			}

			f.setDisplayName(name);
		}
		return f;
	}

	/**
	 * Reads "currentRankingTimeLimit" and parses it with parseStrDate; a missing key throws
	 * JSONException and a bad format throws ParseException.
	 */
	private Date extractCurrentRankingTimeLimit(JSONObject res)
			throws ParseException, JSONException {
		String strDate = res.getString("currentRankingTimeLimit");

		Date currentRankingTimeLimit = parseStrDate(strDate);
		return currentRankingTimeLimit;
	}

	/**
	 * Dashes are turned into slashes, so "yyyy-MM-dd HH:mm" and "yyyy/MM/dd HH:mm" both parse. The
	 * result is read in the device's default time zone.
	 */
	private Date parseStrDate(String strDate) throws ParseException {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		String limit = strDate.replaceAll("-", "/");
		Date currentRankingTimeLimit = df.parse(limit);
		return currentRankingTimeLimit;
	}

	/**
	 * Returns the invite code saved by the last successful login or register.
	 */
	@Override
	public String getInviteCode() {
		LocalDB db = new LocalDB(context);
		return db.getInviteCode();
	}

	/**
	 * Redeems an invite code; a server "already invited" reply reaches the callback as
	 * AlreadyInvited through checkStatus.
	 */
	@Override
	public void asyncRegisterInviteCode(final String code,
			final SimpleCalrinexCallback callback) {
		AsyncTask<String, Integer, APIResponse> task = new AsyncTask<String, Integer, APIResponse>() {
			@Override
			protected APIResponse doInBackground(String... params) {
				return API.inviteUser(code, getAccessToken());
			}

			@Override
			protected void onPostExecute(APIResponse data) {
				String json = data.getTextData();

				if (data.isError()) {
					callback.onError(data.getError(), "");
					return;
				}

				if (json.length() < 1) {
					callback.onError(CalrinexError.ServerTooBusy, "no response");
					return;
				}

				JSONObject res;
				try {
					res = new JSONObject(json);
					if (!checkStatus(res, callback)) {
						return;
					}

					callback.onSuccess();

				} catch (JSONException e) {
					callback.onError(CalrinexError.ServerTooBusy,
							"corrupt response");
					return;
				}
			}

		};
		task.execute();
	}

	/**
	 * Returns the file path of a user's cached icon, but only when an icon time is known and the
	 * file for that time exists; otherwise it returns null.
	 */
	@Override
	public String getIconCacheFilePath(String userCalrinexId) {
		Date lastUpdated = cacheIconLastUpdated.get(userCalrinexId);
		if (lastUpdated == null) {
			Log.d("Calrinex", "getIconCacheFilePath lastUpdated is null");
			return null;
		}
		String cacheUrl = "icon" + userCalrinexId;
		if (!existsCachedImage(cacheUrl, lastUpdated.getTime())) {
			Log.d("Calrinex", "getIconCacheFilePath missing cache file");
			return null;
		}
		String name = getCacheName(cacheUrl, lastUpdated.getTime());
		FileCache cache = new FileCache(context);
		return cache.getPath(name);
	}

}
