package com.calrinex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.calrinex.security.AESCipher;
import com.calrinex.security.Hash;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Playgieライブラリのエントリクラスです。
 * インスタンスを作らずstaticメソッドを呼び出すだけで使うことができます。
 *
 */
public final class Calrinex {
	public static final String TAG = "Calrinex";

	private static Calrinex instance = null;
	private Activity context;
	private APIAccessor api;
	/**
	 * デバイスデータにアクセスするためのオブジェクトです。
	 */
	private DeviceAccessor device;
	private LocalDB localDB;
	private FacebookAccessor facebook;
	private TwitterAccessor twitter;
	private OnReceiveNotificationCallback notificationCallback;
	private static Map<String, String> notificationParameters;

	private boolean shouldLockApi = false;

	public static final String RANKING_TYPE_CURRENT = "current";
	public static final String RANKING_TYPE_PREVIOIUS = "previous";

	/**
	 * Playgieライブラリのシングルトンメソッドです。
	 *
	 * @param context
	 *            アクティビティ
	 * @param gameKey
	 *            ゲームキー
	 * @param gameToken
	 *            ゲームトークン
	 * @param useMockApi
	 *            モックAPIを使う（テスト用）
	 * @param useMockDevice
	 *            デバイス情報にアクセスせず固定値にする（テスト用）
	 */
	private Calrinex(Activity context, String gameKey, String gameToken,
			boolean useMockApi, boolean useMockDevice) {
		if (context == null) {
			throw new NullPointerException("context is empty");
		}
		if (gameKey == null) {
			throw new NullPointerException("gemeKey is empty");
		}
		if (gameToken == null) {
			throw new NullPointerException("gameToken is empty");
		}

		this.context = context;
		this.localDB = new LocalDB(context);
		this.device = factoryDeviceAccessor(context, useMockDevice);
		this.api = factoryAPIAccessor(context, gameKey, gameToken, useMockApi);

		registerGCM(context);

		try {
			facebook = new FacebookAccessor(context);
		} catch (Throwable e) {
			Log.d(TAG, "failed to init sns auth process -> " + e.getMessage());
		}

		try {
			twitter = new TwitterAccessor(context);
			initializeTwitter(context);
		} catch (Throwable e) {
			Log.d(TAG, "failed to init sns auth process -> " + e.getMessage());
		}

		Log.d(TAG, "calrinex initalized built: 2014/04/01");
	}

	/**
	 * Playgieライブラリのシングルトンメソッドです。
	 *
	 * @param context
	 *            アクティビティ
	 * @param gameKey
	 *            ゲームキー
	 * @param gameToken
	 *            ゲームトークン
	 */
	public static void initialize(Activity context, String gameKey,
			String gameToken) {
		initialize(context, gameKey, gameToken, false, false);
	}

	/**
	 * Playgieライブラリのシングルトンメソッドです。
	 *
	 * @param context
	 *            アクティビティ
	 * @param gameKey
	 *            ゲームキー
	 * @param gameToken
	 *            ゲームトークン
	 * @param useMockApi
	 *            モックAPIを使う（テスト用）
	 * @param useMockDevice
	 *            デバイス情報にアクセスせず固定値にする（テスト用）
	 */
	public static void initialize(Activity context, String gameKey,
			String gameToken, boolean useMockApi, boolean useMockDevice) {
		checkDuplicateInitialization();
		instance = new Calrinex(context, gameKey, gameToken, useMockApi,
				useMockDevice);
	}

	private void initializeTwitter(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			String twitterApiKey = info.metaData
					.getString("twitterApiKey");
			String twitterApiSecret = info.metaData
					.getString("twitterApiSecret");

			if (twitterApiKey != null && twitterApiSecret != null) {
				twitter.initializeTwitter(twitterApiKey, twitterApiSecret);
			} else {
				Log.d(TAG, "missing twitter api setting");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Calrinex.TAG, e.getMessage(), e);
		}
	}

	/**
	 * 通知センターの表示に必要な設定を行うためのメソッドです。
	 *
	 * @param activityClass
	 * @param applicationTitle
	 * @param iconResourceId
	 * @see com.calrinex.Calrinex#onNewIntent(Intent)
	 */
	public static void setNotificationSettings(Class<?> activityClass,
			String applicationTitle, int iconResourceId) {
		Log.d(TAG, "setNotificationSettings: " + activityClass.getName() + " title:"
				+ applicationTitle + " icon:" + iconResourceId);
		LocalDB ldb = new LocalDB(Calrinex.getInstance().context);
		ldb.setAppClass(activityClass);
		ldb.setAppName(applicationTitle);
		ldb.setAppIconId(iconResourceId);
	}

	private void registerGCM(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {

			try {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				String senderId = String.valueOf(ai.metaData != null ? ai.metaData.getInt("GCMSenderId") : 0);
				if (senderId != null && !senderId.equals("0")) {
					GCMRegistrar.register(context, senderId);
				} else {
					Log.d(TAG, "corrupt CGMSenderId in AndroidManifest");
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, "missing CGMSenderId in AndroidManifest");
			}

		}
	}

	/**
	 * 送信済みの電話番号とセキュリティコードによる登録を行います。
	 *
	 * @param password
	 *            セキュリティコード
	 * @param callback
	 */

	public static void asyncRegisterPhoneNumberWithSecret(String password, OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}

		if (isConnectedWith3G() == false) {
			callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
			return;
		}

		LocalDB db = new LocalDB(Calrinex.getInstance().context);
		String number = db.getSentPhoneNumber();

		getApiAccessor().asyncRegisterPhoneNumberWithSecret(password, number, getDeviceAccessor()
				.getDefaultPassword(), true, callback);
	}

	public static void asyncRegisterPhoneNumberSafeWithSecret(String password, OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}

		if (isConnectedWith3G() == false) {
			callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
			return;
		}

		LocalDB db = new LocalDB(Calrinex.getInstance().context);
		String number = db.getSentPhoneNumber();

		getApiAccessor().asyncRegisterPhoneNumberWithSecret(password, number, getDeviceAccessor()
				.getDefaultPassword(), false, callback);
	}

	public static void asyncVerifyPhoneNumber(String phoneNumber, SimpleCalrinexCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}

		if (isConnectedWith3G() == false) {
			callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
			return;
		}

		String regularized = Uci.regularizePhone(phoneNumber);
		getApiAccessor().asyncVerifyPhoneNumber(regularized, callback);
	}

	/**
	 * Facebook連携による認証を行います。
	 *
	 * @param callback
	 */
	public static void asyncRegisterWithFacebook(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Calrinex.getInstance().facebook
				.login(new OnFacebookLoginCallback() {
					@Override
					public void onError(CalrinexError error,
							String errorDetail) {
						Log.d(Calrinex.TAG, error.toString());
						callback.onError(error, errorDetail);
					}

					@Override
					public void onSuccess(String facebookId, String calrinexId) {
						Uci uci = Uci.facebook(facebookId);
						SyncedUciDBHelper db = new SyncedUciDBHelper(
								Calrinex.getInstance().context);
						db.addUci(uci.toString(), calrinexId);
						Calrinex.getApiAccessor().asyncRegister(uci, Calrinex
								.getInstance().facebook.getDefaultPassword(),
								true, callback);
						db.close();
					}
				});
	}

	/**
	 * Twitter連携による認証を行います。
	 *
	 * @param callback
	 */
	public static void asyncRegisterWithTwitter(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Calrinex.getInstance().twitter
				.login(new OnTwitterLoginCallback() {
					@Override
					public void onError(CalrinexError error, String errorDetail) {
						Log.d(Calrinex.TAG, error.toString());
						callback.onError(error, errorDetail);
					}

					@Override
					public void onSuccess(String twitterId, String calrinexId) {
						Uci uci = Uci.twitter(twitterId);
						SyncedUciDBHelper db = new SyncedUciDBHelper(
								Calrinex.getInstance().context);
						db.addUci(uci.toString(), calrinexId);
						Calrinex.getApiAccessor().asyncRegister(uci, Calrinex
								.getInstance().twitter.getDefaultPassword(),
								true, callback);
						db.close();
					}
				});
	}

	public static void asyncLoginWithTwitter(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Calrinex.getInstance().twitter
				.login(new OnTwitterLoginCallback() {
					@Override
					public void onError(CalrinexError error, String errorDetail) {
						Log.d(Calrinex.TAG, error.toString());
						callback.onError(error, errorDetail);
					}

					@Override
					public void onSuccess(String twitterId, String calrinexId) {
						Uci uci = Uci.twitter(twitterId);
						SyncedUciDBHelper db = new SyncedUciDBHelper(
								Calrinex.getInstance().context);
						db.addUci(uci.toString(), calrinexId);
						Calrinex.getApiAccessor().asyncLogin(
								uci,
								Calrinex.getInstance().twitter
										.getDefaultPassword(), null, callback);
						db.close();
					}
				});
	}

	public static void asyncLoginWithFacebook(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Calrinex.getInstance().facebook
				.login(new OnFacebookLoginCallback() {
					@Override
					public void onError(CalrinexError error,
							String errorDetail) {
						Log.d(Calrinex.TAG, error.toString());
						callback.onError(error, errorDetail);

					}

					@Override
					public void onSuccess(String facebookId, String calrinexId) {
						Uci uci = Uci.facebook(facebookId);
						SyncedUciDBHelper db = new SyncedUciDBHelper(
								Calrinex.getInstance().context);
						db.addUci(uci.toString(), calrinexId);
						Calrinex.getApiAccessor().asyncLogin(
								uci,
								Calrinex.getInstance().facebook
										.getDefaultPassword(), null, callback);
						db.close();
					}
				});
	}

	public static void asyncBindFacebookAccount(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(Calrinex.TAG, "asyncBindFacebookAccount");
		Calrinex.getInstance().facebook
				.login(new OnFacebookLoginCallback() {
					@Override
					public void onError(CalrinexError error,
							String errorDetail) {
						Log.d(Calrinex.TAG, error.toString());
						callback.onError(error, errorDetail);

					}

					@Override
					public void onSuccess(String facebookId, String calrinexId) {
						Uci uci = Uci.facebook(facebookId);
						SyncedUciDBHelper db = new SyncedUciDBHelper(
								Calrinex.getInstance().context);
						db.addUci(uci.toString(), calrinexId);

						Calrinex.getApiAccessor().addUciForLogin(
								uci,
								Calrinex.getInstance().facebook
										.getDefaultPassword(), callback);
						db.close();
					}
				});
	}

	public static void asyncBindTwitterAccount(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(Calrinex.TAG, "asyncBindTwitterAccount");
		Calrinex.getInstance().twitter
				.login(new OnTwitterLoginCallback() {
					@Override
					public void onError(CalrinexError error, String errorDetail) {
						Log.d(Calrinex.TAG, error.toString());
						callback.onError(error, errorDetail);

					}

					@Override
					public void onSuccess(String twitterId, String calrinexId) {
						Uci uci = Uci.twitter(twitterId);
						SyncedUciDBHelper db = new SyncedUciDBHelper(
								Calrinex.getInstance().context);
						db.addUci(uci.toString(), calrinexId);

						Calrinex.getApiAccessor().addUciForLogin(
								uci,
								Calrinex.getInstance().twitter
										.getDefaultPassword(), callback);
						db.close();
					}
				});
	}

	public static void asyncBindPhoneNumber(final OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(Calrinex.TAG, "asyncBindPhoneNumber");
		Uci uci = null;
		try {
			uci = Calrinex.getDeviceAccessor().getSelfUci();
			if (isConnectedWith3G() == false) {
				callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
				return;
			}
		} catch (SecurityException e) {
			callback.onError(CalrinexError.InvalidPermission, e.getMessage());
			return;
		}
		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
		} else {
			Calrinex.getApiAccessor().addUciForLogin(uci,
					Calrinex.getDeviceAccessor().getDefaultPassword(), callback);
		}
	}

	public static void asyncUnbindFacebookAccount(
			final SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(Calrinex.TAG, "asyncUnbindFacebookAccount");
		if (hasBindedFacebook() == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
			return;
		}
		String facebookId = Calrinex.getFacebookSelfId();
		if (facebookId == null || facebookId.length() < 1) {
			Log.d(Calrinex.TAG,
					"asyncUnbindFacebookAccount -> cannot fetch facebookId");
			getLocalDB().setBindedFacebook(false);
			callback.onError(CalrinexError.AuthFailed,
					"no facebook id fetched");
			return;
		}
		Uci uci = com.calrinex.Uci.facebook(facebookId);
		Calrinex.getApiAccessor().asyncUnbindUci(uci, callback);
	}

	public static void asyncUnbindTwitterAccount(
			final SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(Calrinex.TAG, "asyncUnbindTwitterAccount");
		if (hasBindedTwitter() == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
			return;
		}
		String twitterId = Calrinex.getTwitterkSelfId();
		if (twitterId == null || twitterId.length() < 1) {
			Log.d(Calrinex.TAG,
					"asyncUnbindTwitterAccount -> cannot fetch twitterId");
			getLocalDB().setBindedTwitter(false);
			callback.onError(CalrinexError.AuthFailed, "no twitter id fetched");
			return;
		}
		Uci uci = com.calrinex.Uci.twitter(twitterId);
		Calrinex.getApiAccessor().asyncUnbindUci(uci, callback);
	}

	public static void asyncUnbindPhoneNumber(final SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(Calrinex.TAG, "asyncUnbindPhoneNumber");
		if (hasBindedPhoneNumber() == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
			return;
		}
		Uci uci = null;
		try {
			uci = Calrinex.getDeviceAccessor().getSelfUci();
		} catch (SecurityException e) {
			callback.onError(CalrinexError.InvalidPermission, e.getMessage());
			return;
		}
		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
		} else {
			Calrinex.getApiAccessor().asyncUnbindUci(uci, callback);
		}
	}

	private static void checkDuplicateInitialization() {
		if (instance != null) {
			throw new IllegalStateException("dupulicate init");
		}
	}

	private static Calrinex getInstance() {
		checkInitalized();
		return instance;
	}

	private static void checkInitalized() {
		if (instance == null) {
			throw new IllegalStateException("not initilized");
		}
	}

	/**
	 * ユーザ登録を行うメソッドです。
	 *
	 * @param callback
	 */
	public static void asyncRegister(OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Uci uci = Uci.device(getDeviceId());
		getApiAccessor().asyncRegister(uci, getDevicePassword(), true, callback);
	}

	public static void asyncRegisterWithPhoneNumber(OnLoginCallback callback) {
		asyncRegisterWithPhoneNumber(getDeviceAccessor().getDefaultPassword(),
				callback);
	}

	public static void asyncRegisterWithPhoneNumberSafe(OnLoginCallback callback) {
		asyncRegisterWithPhoneNumberSafe(getDeviceAccessor()
				.getDefaultPassword(), callback);
	}

	public static void asyncRegisterWithPhoneNumber(String password,
			OnLoginCallback callback) {
		if (password == null) {
			callback.onError(CalrinexError.InvalidAPIParameter,
					"missing password");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		Uci uci = null;
		try {
			uci = Calrinex.getDeviceAccessor().getSelfUci();
		} catch (SecurityException e) {
			callback.onError(CalrinexError.InvalidPermission, e.getMessage());
			return;
		}
		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
		} else if (isConnectedWith3G() == false) {
			callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
		} else {
			getApiAccessor().asyncRegister(uci, password, true, callback);
		}
	}

	public static void asyncRegisterWithPhoneNumberSafe(String password,
			OnLoginCallback callback) {
		if (password == null) {
			callback.onError(CalrinexError.InvalidAPIParameter,
					"missing password");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		Uci uci = null;
		try {
			uci = Calrinex.getDeviceAccessor().getSelfUci();
		} catch (SecurityException e) {
			callback.onError(CalrinexError.InvalidPermission, e.getMessage());
			return;
		}

		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
		} else if (isConnectedWith3G() == false) {
			callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
		} else {
			getApiAccessor().asyncRegister(uci, password, false, callback);
		}
	}

	/**
	 * 自動的にログインを行います。
	 * 未ユーザ登録の場合は自動的にユーザ登録を行い、
	 * ログインします。
	 *
	 * @param callback
	 */
	public static void asyncAutoLogin(OnLoginCallback callback) {
		Log.d(TAG, "asyncAutoLogin");
		if (hasRegistered()) {
			asyncLogin(callback);
		} else {
			asyncRegister(callback);
		}
	}

	/**
	 * ログインを行うメソッドです。
	 *
	 * @param callback
	 */
	public static void asyncLogin(OnLoginCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		String deviceId = getDeviceId();
		Uci uci = Uci.device(deviceId);
		getApiAccessor().asyncLogin(uci, getDevicePassword(), null, callback);
	}

	public static void asyncLoginWithPhoneNumber(OnLoginCallback callback) {
		asyncLoginWithPhoneNumber(getInstance().device.getDefaultPassword(),
				callback);
	}

	public static void asyncLoginWithPasswordChaangeCode(String code,
			OnLoginCallback callback) {
		asyncLoginWithPasswordChaangeCode(
				getInstance().device.getDefaultPassword(), code, callback);
	}

	public static void asyncLoginWithPhoneNumber(String password,
			OnLoginCallback callback) {
		asyncLoginWithPasswordChaangeCode(password, null, callback);
	}

	public static void asyncLoginWithPasswordChaangeCode(String password,
			String code, OnLoginCallback callback) {
		if (password == null) {
			callback.onError(CalrinexError.InvalidAPIParameter,
					"missing password");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		if (isConnectedWith3G() == false) {
			callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
			return;
		}

		Uci uci = null;
		LocalDB db = new LocalDB(getInstance().context);
		String pn = db.getVerifiedPhoneNumber();
		if (pn == null || pn.length() == 0) {
			try {
				uci = Calrinex.getDeviceAccessor().getSelfUci();
			} catch (SecurityException e) {
				callback.onError(CalrinexError.InvalidPermission, e.getMessage());
				return;
			}
			if (uci == null) {
				callback.onError(CalrinexError.InvalidAPIParameter,
						"no phonenumber");
				return;
			}
		} else {
			uci = Uci.phone(pn);
		}
		getApiAccessor().asyncLogin(uci, password, code, callback);
	}

	public static void asyncFetchPasswordChangeCode(
			OnFetchPasswordChangeCodeCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Uci uci = null;
		try {
			uci = Calrinex.getDeviceAccessor().getSelfUci();
		} catch (SecurityException e) {
			callback.onError(CalrinexError.InvalidPermission, e.getMessage());
			return;
		}
		if (uci == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
		} else {
			getApiAccessor().asyncFetchChangePasswordCode(uci, callback);
		}
	}

	/**
	 * アプリ上のフレンドの取得・同期を行うメソッドです。
	 * 同期済みでない連絡先・SNSのフレンドのみを送信します。
	 *
	 * @param callback
	 */
	public static void asyncUpdateGraphDiff(final OnUpdateGrapheCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		Log.d(TAG, "asyncUpdateGraphDiff: start");
		final SyncedUciDBHelper db = new SyncedUciDBHelper(instance.context);
		final Set<Uci> synced = db.findAll();
		db.close();
		Log.d(TAG, "asyncUpdateGraphDiff: synced -> " + synced.size());
		final Set<Uci> found = new HashSet<Uci>();

		if (hasBindedPhoneNumber()) {
			Log.d(TAG, "asyncUpdateGraphDiff: getUcisFromContacts start");
			try{
				found.addAll(getDeviceAccessor().getUcisFromContacts());
			}catch(SecurityException e){
				Log.e(TAG, "asyncUpdateGraphDiff: no permission");
			}
			Log.d(TAG, "asyncUpdateGraphDiff: getUcisFromContacts found -> " + found.size());
			if (found.size() > 0) {
				for (Uci u : synced) {
					found.remove(u);
				}
			}
		}

		final OnUpdateUciCallback afterFoundCallback = new OnUpdateUciCallback() {
			@Override
            public void onError(CalrinexError error, String errorDetail) {
	            callback.onError(error, errorDetail);
            }
			@Override
            public void onSuccess(Map<Uci, String> ucis) {
				processNewFriends(callback, synced, found, ucis);
            }
		};

		Log.d(TAG, "asyncUpdateGraphDiff: async start");

		if(hasBindedFacebook() && isFacebookSessionActive() && hasBindedTwitter() && isTwitterSessionActive()){
			getInstance().context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					asyncUpdateGraphWithFacebook(new OnUpdateUciCallback() {
						@Override
						public void onError(CalrinexError error, String errorDetail) {
							callback.onError(error, errorDetail);
						}
						@Override
						public void onSuccess(Map<Uci, String> ucis) {
							for(Uci u : ucis.keySet()){
								found.add(u);
							}
							asyncUpdateGraphWithTwitter(afterFoundCallback, synced, found);
						}
					}, synced, found);
				}
			});
		}else if(hasBindedFacebook() && isFacebookSessionActive()){
			getInstance().context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				asyncUpdateGraphWithFacebook(afterFoundCallback, synced, found);
				}
			});
		}else if(hasBindedTwitter() && isTwitterSessionActive()){
			asyncUpdateGraphWithTwitter(afterFoundCallback, synced, found);
		}else if(found.size() < 1){
			Log.d(TAG, "asyncUpdateGraphDiff: no new friends");
			callback.onSuccess(new ArrayList<>());
		}else{
			getApiAccessor().asyncUpdateGraph(found, callback);
		}

		Log.d(TAG, "asyncUpdateGraphDiff: call done");
	}

	public static void asyncUpdateGraphDiffWithFacebook(
			final OnUpdateGrapheCallback callback) {
		final SyncedUciDBHelper db = new SyncedUciDBHelper(
				getInstance().context);
		final Set<Uci> synced = db.findAll();
		db.close();
		final Set<Uci> found = new HashSet<Uci>();
		asyncUpdateGraphWithFacebook(new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String errorDetail) {
				callback.onError(error, errorDetail);
			}

			@Override
			public void onSuccess(Map<Uci, String> ucis) {
				processNewFriends(callback, synced, found, ucis);
			}
		}, synced, found);
	}

	public static void asyncUpdateGraphDiffWithTwitter(
			final OnUpdateGrapheCallback callback) {
		final SyncedUciDBHelper db = new SyncedUciDBHelper(
				getInstance().context);
		final Set<Uci> synced = db.findAll();
		db.close();
		final Set<Uci> found = new HashSet<Uci>();
		asyncUpdateGraphWithTwitter(new OnUpdateUciCallback() {

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				callback.onError(error, errorDetail);
			}

			@Override
			public void onSuccess(Map<Uci, String> ucis) {
				processNewFriends(callback, synced, found, ucis);
			}
		}, synced, found);
	}

	private static void asyncUpdateGraphWithFacebook(
			final OnUpdateUciCallback callbck,
			final Set<Uci> synced,
			final Set<Uci> found) {
		Log.d(TAG, "asyncUpdateGraphWithFacebook: start");
		final OnUpdateUciCallback newcallback = new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String errorDetail) {
				callbck.onError(error, errorDetail);
			}

			@Override
			public void onSuccess(Map<Uci, String> ucis) {
				Log.d(TAG, "asyncUpdateGraphWithFacebook: success");
				callbck.onSuccess(ucis);
			}
		};
		getInstance().facebook.ayncFetchFreinds(newcallback);
	}

	private static void processNewFriends(OnUpdateGrapheCallback callback,
			Set<Uci> synced, Set<Uci> found, Map<Uci, String> friends) {
		Set<Uci> newfound = friends.keySet();
		Log.d(TAG, "new found -> " + newfound.size());
		for (Uci u : newfound) {
			found.add(u);
		}
		for (Uci u : synced) {
			found.remove(u);
		}
		if (found.size() < 1) {
			callback.onSuccess(new ArrayList<>()); // empty synced data
		} else {
			Log.d(TAG, "diff -> " + found.size());
			getApiAccessor().asyncUpdateGraph(found, callback);
		}
	}

	private static void asyncUpdateGraphWithTwitter(
			final OnUpdateUciCallback callbck,
			final Set<Uci> synced,
			final Set<Uci> found) {
		Log.d(TAG, "asyncUpdateGraphWithTwitter: start");

		OnUpdateUciCallback newcallback = new OnUpdateUciCallback() {
			@Override
			public void onError(CalrinexError error, String errorDetail) {
				callbck.onError(error, errorDetail);
			}

			@Override
			public void onSuccess(Map<Uci, String> ucis) {
				Log.d(TAG, "asyncUpdateGraphWithTwitter: success");
				callbck.onSuccess(ucis);
			}
		};
		getInstance().twitter.ayncFetchFreinds(newcallback);
	}

	/**
	 * ユーザのフレンドデータを取得するためのメソッドです。
	 *
	 * @param callback
	 * @see com.calrinex.Calrinex#asyncUpdateGraphDiff(OnUpdateGrapheCallback)
	 */

	public static void asyncFetchFriends(OnFetchFriendsCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchFriends(callback);
	}

	/**
	 * ゲーム内の現在のランキングを取得するためのメソッドです。
	 *
	 * @param callback
	 */
	public static void asyncFetchRankingCurrent(OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRanking(RANKING_TYPE_CURRENT, callback);

	}

	/**
	 * ゲーム内の直前のランキングを取得するためのメソッドです。
	 *
	 * @param callback
	 */
	public static void asyncFetchRankingPrevious(OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRanking(RANKING_TYPE_PREVIOIUS, callback);
	}

	public static void asyncFetchRankingCurrentWithStage(String stage,
			OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRankingPeriodAndStage(RANKING_TYPE_CURRENT,
				stage, callback);
		
	}

	public static void asyncFetchRankingPreviousWithStage(String stage,
			OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRankingPeriodAndStage(
				RANKING_TYPE_PREVIOIUS, stage, callback);

	}

	/**
	 * ステージごとのゲーム内のランキングを取得するためのメソッドです。
	 *
	 * @param stage
	 * @param callback
	 */
	public static void asyncFetchRankingStage(String stage,
			OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		if (valiidateStage(stage, callback) == false) {
			return;
		}

		getApiAccessor().asyncFetchRankingStage(stage, callback);
	}

	/**
	 * 直前に自身がポストしたスコア周辺のランキングを取得します。
	 *
	 * @param callback
	 */
	public static void asyncFetchRankingLastScores(
			OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRankingLastScores(null, callback);
	}

	private static boolean valiidateStage(String stage, CalrinexCallback callback) {

		boolean valid = false;

		if (stage == null || stage.length() < 1 || stage.length() > 16) {
			callback.onError(CalrinexError.InvalidAPIParameter,
					"invalid stage name length");
		} else if (stage.matches("^[0-9a-zA-Z/]+$") == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage");
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * 直前に自身がポストしたステージのスコア周辺のランキングを取得します。
	 *
	 * @param stage
	 * @param callback
	 */
	public static void asyncFetchRankingLastScoresWithStage(String stage,
			OnFetchRankingCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}

		if (valiidateStage(stage, callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRankingLastScores(stage, callback);
	}

	/**
	 * 直前に自身がポストしたスコアにコメントを付与するためのメソッドです。
	 *
	 * @param comment
	 * @param callback
	 */
	public static void asyncAddCommentToLastScore(String comment,
			SimpleCalrinexCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}

		if (comment != null && comment.length() > 20) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
		} else {
			getApiAccessor().asyncAddCommentToLastScore(null, comment, callback);
		}
	}

	/**
	 * 直前に自身がポストしたスコアにコメントを付与するためのメソッドです。
	 *
	 * @param stage
	 * @param comment
	 * @param callback
	 */
	public static void asyncAddCommentToLastScore(String stage, String comment,
			SimpleCalrinexCallback callback) {

		if (checkReachability(callback) == false) {
			return;
		}

		if (valiidateStage(stage, callback) == false) {
			return;
		}

		if (comment != null && comment.length() > 20) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
		} else {
			getApiAccessor()
					.asyncAddCommentToLastScore(stage, comment, callback);
		}
	}

	/**
	 * スコアを送信します。
	 * 未送信のスコアの方が高い場合はそちらを送信します。
	 *
	 * @param score
	 * @param serializedUserData
	 * @param callback
	 */
	public static void asyncSendScore(final int score, String serializedUserData,
			final OnSendScoreCallback callback) {
		int newscore = replaceUnsentScore(score, null);
		if (checkReachability(callback) == false) {
			return;
		}

		getApiAccessor().asyncSendScore(newscore, serializedUserData, callback);
	}

	/**
	 * ステージのスコアを送信します。
	 * 同じステージの未送信のスコアの方が高い場合はそちらを送信します。
	 *
	 * @param score
	 * @param stage
	 * @param serializedUserData
	 * @param callback
	 */
	public static void asyncSendScoreWithStage(final int score,
			final String stage,
			final String serializedUserData,
			final OnSendScoreCallback callback) {
		final boolean valid = valiidateStage(stage, callback);
		if(valid == false){
			return;
		}
		final int newscore = replaceUnsentScore(score, stage);
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncSendScoreWithStage(newscore, stage, serializedUserData, callback);
	}

	private static int replaceUnsentScore(int score, String stage) {
		int newscore;
		LocalDB db = getLocalDB();
		String sentScore = db.getUnSentScore();
		if (sentScore != null && sentScore.length() > 0) {
			String aes = AESCipher.decrypt("", sentScore);
			String[] decs = aes.split(",");
			int oldScore;
			String oldStage = null;
			if (decs.length > 0) {
				if (decs.length > 1) {
					oldStage = decs[1];
				}
				oldScore = Integer.parseInt(decs[0]);
				if (oldScore > score && String.valueOf(stage).equals(oldStage)) {
					newscore = oldScore;
				} else {
					newscore = score;
				}
			} else {
				Log.d(TAG, "corrupt score");
				newscore = score;
			}
		} else {
			Log.d(TAG, "no unsent score");
			newscore = score;
		}
		String newval = String.valueOf(newscore) + "," + stage;
		getLocalDB().setUnSentScore(AESCipher.encrypt("", newval));
		return newscore;
	}

	public static boolean isLoggedinMember() {
		return Calrinex.getApiAccessor().isLoggedinMember();
	}

	public static String getCalrinexId() {
		return Calrinex.getApiAccessor().getCalrinexId();
	}

	public static boolean hasRegistered() {
		return Calrinex.getLocalDB().hasRegistered();
	}

	public static boolean hasBindedFacebook() {
		if (hasInitialized() == false || isFacebookSessionActive() == false) {
			return false;
		} else {
			return Calrinex.getLocalDB().hasBindedFacebook();
		}
	}

	public static boolean hasBindedTwitter() {
		if (hasInitialized() == false || isTwitterSessionActive() == false) {
			return false;
		} else {
			return Calrinex.getLocalDB().hasBindedTwitter();
		}
	}

	public static boolean hasBindedPhoneNumber() {
		return Calrinex.getLocalDB().hasBindedPhoneNumber();
	}

	public static boolean hasInitialized() {
		return instance != null;
	}

	public static List<Friend> getFriendsCached() {
		return getApiAccessor().getFriendsCached();
	}

	public static List<RankingItem> getRankingCached() {
		return getApiAccessor().getRankingCached();
	}

	/**
	 * 関連アイテムを取得するためのメソッドです。
	 *
	 * @param callback
	 */
	public static void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchRelatedItems(callback);

	}

	/**
	 * ユーザの表示名を変更します。
	 *
	 * @param displayName
	 * @param callback
	 */
	public static void asyncUpdateDisplayName(String displayName,
			SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncUpdateDisplayName(displayName, callback);
	}

	public static void asyncFetchDisplayName(String calrinexId,
			OnFetchDisplayNameCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchDisplayName(calrinexId, callback);
	}

	/**
	 * ユーザアイコンを変更します。
	 *
	 * @param uri
	 * @param callback
	 */
	public static void asyncUpdateIcon(Bitmap uri, SimpleCalrinexCallback callback) {
		if (uri == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty icon");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncUpdateIcon(uri, callback);
	}

	/**
	 * Playgie上に登録されたユーザアイコンを取得します。
	 *
	 * @param calrinexId
	 * @param callback
	 */
	public static void asyncFetchIcon(String calrinexId,
			OnFetchImageCallback callback) {
		if (calrinexId == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchIcon(calrinexId, callback);
	}

	/**
	 * Playgieアプリのバナーを横長で取得します。
	 *
	 * @param appId
	 * @param callback
	 */
	public static void asyncFetchAppBanner(String appId,
			OnFetchImageCallback callback) {
		asyncFetchAppBanner(appId, "landscape", callback);
	}

	/**
	 * Playgieアプリのバナーを指定の向きで取得します。
	 *
	 * @param appId
	 * @param aspect
	 *            バナーの向き（"portrait" または "landscape"）
	 * @param callback
	 */
	public static void asyncFetchAppBanner(String appId, String aspect,
			OnFetchImageCallback callback) {
		if (appId == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
			return;
		}
		if (aspect == null
				|| ("portrait".equals(aspect) || "landscape".equals(aspect)) == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty aspect");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchAppBanner(appId, aspect, callback);
	}

	/**
	 * 指定のURLのバナーを取得します。
	 *
	 * @param url
	 * @param callback
	 */
	public static void asyncFetchBanner(String url, OnFetchImageCallback callback) {
		if (url == null) {
			callback.onError(CalrinexError.InvalidAPIParameter, "empty url");
			return;
		}
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchBanner(url, callback);
	}

	/**
	 * 複数ユーザのアイコンをまとめて取得します。
	 *
	 * @param calrinexIds
	 * @param callback
	 */
	public static void asyncFetchAllIcons(List<String> calrinexIds,
			OnFetchAllIconsCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchAllIcons(calrinexIds, callback);
	}

	/**
	 * ユーザ間でのプレゼント機能を提供するためのメソッドです。
	 * @param toUserId
	 * @param category
	 * @param content
	 * @param pushNotificationTemplate
	 * @param callback
	 */
	public static void asyncSendPresent(String toUserId, String category,
										String content, String pushNotificationTemplate,
										SimpleCalrinexCallback callback) {

		if (category == null || category.length() < 1 || category.length() > 16) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
			return;
		} else if (category.matches("^[0-9a-zA-Z]+$") == false) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
			return;
		}
	
		if (content != null && content.length() > 1000) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid content");
			return;
		}

		if (pushNotificationTemplate != null && pushNotificationTemplate.length() > 100) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid content");
			return;
		}
	
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncSendPresent(toUserId, category, content, pushNotificationTemplate, callback);
	}

	/**
	 * プレゼントを受け取るためのメソッドです。
	 * @param presentId
	 * @param callback
	 */
	public static void asyncReceievePresent(String presentId, SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncReceivePresent(presentId, callback);
	}

	/**
	 * プレゼントを削除するためのメソッドです。
	 * @param presentId
	 * @param callback
	 */
	public static void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncDeletePresent(presentId, callback);
	}

	/**
	 * 削除されたプレゼントをすべて復元するための関数です。
	 * @param callback
	 */
	public static void asyncRestorePresents(SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncRestorePresents(callback);
	}

	/**
	 * プレゼントを取得するためのメソッドです。
	 * @param callback
	 */
	public static void asyncFetchPresents(OnFetchPresentsCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncFetchPresents(callback);
	}

	public static Date getTime(){
		return new Date();
	}

	/*
	 * FOR UNIT TEST
	 */
	static APIAccessor factoryAPIAccessor(Context context,
			String gameKey, String gameToken, boolean useMockApi) {
		APIAccessor ac = new HttpAPIAccessor();
		if (useMockApi) {
			ac = new MockAPIAccessor();
		} else {
			ac = new HttpAPIAccessor();
		}
		ac.initialize(context, gameKey, gameToken);
		return ac;
	}

	static DeviceAccessor factoryDeviceAccessor(Context context, boolean useMockDevice) {
		DeviceAccessor da;
		if (useMockDevice) {
			da = new MockDeviceAccessor();
		} else {
			da = new RealDeviceAccessor();
		}
		da.initialize(context);
		return da;
	}

	/*
	 * PACKAGE ACCESSIBILE PROPERTIES
	 */
	static APIAccessor getApiAccessor() {
		APIAccessor a = getInstance().api;
		return a;
	}

	static DeviceAccessor getDeviceAccessor() {
		return getInstance().device;
	}

	static List<Friend> getFriendsFromUcis(Set<Uci> ucis) {
		return getDeviceAccessor().getFriendsFromUcis(ucis);
	}

	static LocalDB getLocalDB() {
		return getInstance().localDB;
	}

	/*
	 *
	 * FOR LOCK
	 */

	public boolean shouldLockApi() {
		return shouldLockApi;
	}

	public void setShouldLockApi() {
		shouldLockApi = true;
	}

	public static String getInviteCode() {
		return getApiAccessor().getInviteCode();
	}

	public static void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback) {
		if (checkReachability(callback) == false) {
			return;
		}
		getApiAccessor().asyncRegisterInviteCode(code, callback);
	}

	public void unlockAPI() {
		shouldLockApi = false;
	}

	private static boolean isConnectedWith3G() {
		Context ctx = Calrinex.getInstance().context;
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		NetworkInfo[] infos = connectivity.getAllNetworkInfo();
		for (NetworkInfo info : infos) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE
					&& info.isConnected()) {
				connected = true;
				break;
			}
		}
		return connected;
	}

	private static boolean checkReachability(CalrinexCallback callback) {
		Context ctx = Calrinex.getInstance().context;
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null) {
			callback.onError(CalrinexError.NetworkFlightMode, "");
			return false;
		}
		if (network.isAvailable() == false) {
			callback.onError(CalrinexError.NetworkUnAvailable, "");
			return false;
		}
		return true;
	}

	/**
	 * for sns auth
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @see com.calrinex.Calrinex#asyncRegisterWithFacebook(OnLoginCallback)
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (Calrinex.hasInitialized()
				&& Calrinex.getInstance().facebook != null) {
			Calrinex.getInstance().facebook.onActivityResult(requestCode,
					resultCode, data);
		}
		Log.d(TAG, "Calrinex.onActivityResult");

	}

	/**
	 * for sns auth and notification
	 *
	 * @param intent
	 * @see com.calrinex.Calrinex#asyncRegisterWithTwitter(OnLoginCallback)
	 */
	public static void onNewIntent(Intent intent) {
		Bundle bd = intent.getExtras();
		setNotificationParameters(bd);
		if (Calrinex.hasInitialized()
				&& Calrinex.getInstance().twitter != null) {
			Calrinex.getInstance().twitter.onNewIntent(intent);
		}
		Log.d(TAG, "Calrinex.onNewIntent");
	}

	@SuppressWarnings("deprecation")
	static void onReceivedNotification(final String message, Bundle bundle) {
		Log.d(TAG, "onReceivedNotification:" + message);
		if (hasInitialized() == false) {
			return;
		}
		final OnReceiveNotificationCallback callback = Calrinex.getInstance().notificationCallback;
		if (callback != null) {
			setNotificationParameters(bundle);
			final Map<String, String> parameters = notificationParameters;
			getInstance().context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onReceive(message, parameters);
				}
			});
		}
	}

	public static void onDestroy() {
		if (Calrinex.instance != null) {
			Calrinex p = Calrinex.getInstance();
			p.api = null;
			p.device = null;
			p.context = null;
			p.facebook = null;
			p.localDB = null;
		}
		Calrinex.instance = null;
	}

	public static void setOnReceivedNotificationCallback(
			OnReceiveNotificationCallback callback) {
		Calrinex.getInstance().notificationCallback = callback;
	}

	static void setNotificationParameters(Bundle bd) {
		if (bd == null) {
			Log.d(TAG, "empty bundle");
			return;
		} else {
			Log.d(TAG, "bundle category:" + bd.getString("category"));
		}
		boolean notification = bd.getBoolean("notification");
		Calrinex.notificationParameters = new HashMap<String, String>();
		if (notification) {
			String category = bd.getString("category");
			if (category != null) {
				Calrinex.notificationParameters.put("category", category);
			}
			String userId = bd.getString("userId");
			if (userId != null) {
				Calrinex.notificationParameters.put("userId", userId);
			}
			String stage = bd.getString("stage");
			if (stage != null) {
				Calrinex.notificationParameters.put("stage", stage);
			}

			String present = bd.getString("present");
			if (present != null) {
				Calrinex.notificationParameters.put("present", present);
			}

			String message = bd.getString("message");
			if (message != null) {
				Calrinex.notificationParameters.put("message", message);
			}
		}
	}

	public static Map<String, String> getNotificationParameters() {
		Map<String, String> ret;
		if (Calrinex.notificationParameters == null) {
			Log.d(TAG, "empty parameters");
			ret = new HashMap<String, String>();
		} else {
			ret = Calrinex.notificationParameters;
			Log.d(TAG, ret.toString());
			Calrinex.notificationParameters = null;
		}
		return ret;
	}

	public static void addAlarm(String message, Date dispatchDate) {
		AlarmReciever.addAlarmWithMessage(Calrinex.getInstance().context,
				dispatchDate, message);
	}

	public static void clearAlarm() {

		AlarmManager am = (AlarmManager) Calrinex.getInstance().context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(Calrinex.getInstance().context,
				AlarmReciever.class);
		intent.setAction("alarm");
		intent.setType("default");
		intent.putExtra("alarmType", "default");
		PendingIntent sender = PendingIntent.getBroadcast(
				Calrinex.getInstance().context, 0, intent, 0);
		am.cancel(sender);
	}

	public static void activateFacebookSession(OnFacebookLoginCallback callback) {
		Calrinex.getInstance().facebook.login(callback);
	}

	public static boolean isFacebookSessionActive() {
		return Calrinex.getInstance().facebook != null && Calrinex.getInstance().facebook.isFacebookSessionActive();
	}

	public static boolean isTwitterSessionActive() {
		return Calrinex.getInstance().twitter != null && Calrinex.getInstance().twitter.isSessionActive();
	}

	public static String getIconCacheFilePath(String calrinexId) {
		return Calrinex.getApiAccessor().getIconCacheFilePath(calrinexId);
	}

	static String getDeviceId() {
		Log.d(TAG, "getDeviceId");
		String did = Calrinex.getLocalDB().getDeviceId();
		if (did == null || did.length() == 0) {
			did = UUID.randomUUID().toString();
			Log.d(TAG, "did from generated:" + did);
			Calrinex.getLocalDB().setDeviceId(did);
			Log.d(TAG, "did saved");
		} else {
			Log.d(TAG, "did from cache");
		}
		return did;
	}

	static String getDevicePassword() {
		Log.d(TAG, "getDevicePassword");
		String ps = Calrinex.getLocalDB().getDevicePassword();
		if (ps == null) {
			SecureRandom r = new SecureRandom();
			String p = "" + r.nextInt();
			ps = Hash.encode(p);
			Log.d(TAG, "p generated");
			Calrinex.getLocalDB().setDevicePassword(ps);
			Log.d(TAG, "p saved");
		} else {
			Log.d(TAG, "p from cache");
		}
		return ps;
	}

	static String getFacebookSelfId() {
		return Calrinex.getInstance().facebook != null ? Calrinex.getInstance().facebook.getSelfId() : null;
	}

	static String getTwitterkSelfId() {
		return Calrinex.getInstance().twitter != null ? Calrinex.getInstance().twitter.getSelfId() : null;
	}

	static String getFacebookFriendName(Uci uci) {
		return Calrinex.getInstance().facebook.getFriendName(uci);
	}

	static String getTwitterFriendName(Uci uci) {
		return Calrinex.getInstance().twitter.getFriendName(uci);
	}

	static String getFacebookFriendPictureUrl(Uci uci) {
		return Calrinex.getInstance().facebook.getPictureUrl(uci);
	}

	static String getTwitterFriendPictureUrl(Uci uci) {
		return Calrinex.getInstance().twitter.getPictureUrl(uci);
	}

	static Context getCurrentContext() {
		return getInstance().context;
	}
}
