/*
 * Bridges Unity scripts to the Calrinex SDK: each public static method forwards a request to the
 * Calrinex class, and each async result comes back to Unity through callUnity as a single string
 * sent to one fixed game object and method. Fetched data such as friends, rankings, icons,
 * banners, presents and related items is kept in static caches, and Unity reads it with the
 * synchronous get/check methods after the matching message arrives. initialize must run first: it
 * stores the activity used by copyText, creates the ScoreManager that startPlay needs, and
 * initializes the SDK. startPlay must then run before getScore or setScore. Every SDK error passes
 * through toast, which turns it into an "ALERT/..." or "ERROR_<method>/..." message for Unity.
 */
package com.calrinex.unity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;

import com.calrinex.Friend;
import com.calrinex.OnFacebookLoginCallback;
import com.calrinex.OnFetchAllIconsCallback;
import com.calrinex.OnFetchDisplayNameCallback;
import com.calrinex.OnFetchFriendsCallback;
import com.calrinex.OnFetchImageCallback;
import com.calrinex.OnFetchPasswordChangeCodeCallback;
import com.calrinex.OnFetchPresentsCallback;
import com.calrinex.OnFetchRankingCallback;
import com.calrinex.OnFetchRelatedItemsCallback;
import com.calrinex.OnLoginCallback;
import com.calrinex.OnReceiveNotificationCallback;
import com.calrinex.OnSendScoreCallback;
import com.calrinex.OnUpdateGrapheCallback;
import com.calrinex.PlaySessionToken;
import com.calrinex.Calrinex;
import com.calrinex.CalrinexError;
import com.calrinex.Present;
import com.calrinex.RankingItem;
import com.calrinex.RelatedApp;
import com.calrinex.RelatedItem;
import com.calrinex.ScoreManager;
import com.calrinex.SimpleCalrinexCallback;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UnityからPlaygieを利用するためのAPIの提供を行うクラスです。
 */
public class CalrinexForUnity {

    /**
     * Name of the Unity GameObject that receives every message; callUnity sends to this object and
     * the method named below, so renaming either on the Unity side silences all notifications.
     */
    private final static String CALLBACK_OBJECT_NAME = "CalrinexController";
    private final static String CALLBACK_METHOD_NAME = "RecieveCalrinexMessage";

    /**
     * Friend cache whose contents are replaced by each successful asyncFetchFriends;
     * getFriendsList hands out copies of it.
     */
    private static ArrayList<Friend> friends = new ArrayList<Friend>();
    /**
     * Ranking cache keyed by stage plus "_Current" or "_Previous", or by the bare stage string for
     * asyncFetchRankingStage. For example, the current ranking of stage "3" is stored under
     * "3_Current".
     */
    private static HashMap<String, List<RankingItem>> rankigns = new HashMap<String, List<RankingItem>>();
    /**
     * Icon bitmaps keyed by the calrinexId that was requested, filled by asyncFetchIconForcibly
     * and asyncFetchAllIcons.
     */
    private static HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
    /**
     * Ids whose icon fetch was started through asyncFetchIcon. An id leaves this list only on a
     * fetch error, or for the user's own id after asyncUpdateIcon succeeds, so a successful fetch
     * blocks further asyncFetchIcon requests for that id.
     */
    private static List<String> iconsLoading = new ArrayList<String>();
    /**
     * Banner bitmaps keyed by the URL passed to asyncFetchBanner.
     */
    private static HashMap<String, Bitmap> banners = new HashMap<String, Bitmap>();
    /**
     * Presents from the last successful asyncFetchPresents; the whole reference is replaced, so
     * this may hold whatever list the SDK returned.
     */
    private static List<Present> presents = new ArrayList<Present>();
    /**
     * Null until the first successful asyncFetchRelatedItems; the check method treats null as
     * empty.
     */
    private static List<RelatedItem> relatedItem;

    /**
     * Activity stored by initialize and used by copyText for the UI thread and clipboard; it stays
     * null until initialize runs.
     */
    private static Activity context;

    /**
     * アプリ開始時の初期化APIです。
     *
     * @param activity
     * @param gameId
     * @param gameToken
     */
    public static void initialize(Activity activity, String gameId, String gameToken) {
        Log.d("Calrinex", "calrinex intialize start: " + activity.getClass().getName());
        context = activity;
        // The ScoreManager is created before any play can start; startPlay throws when initialize
        // has not run.
        scoreManager = new ScoreManager();
        Calrinex.initialize(context, gameId, gameToken, false, false);

        String packageName = activity.getPackageName();
        getResourseIdByName(packageName, "string", "app_name");
        // Resolves the app_icon drawable id by reflection over the app's R class; a missing class
        // or field gives 0.
        int drawableId = getResourseIdByName(packageName, "drawable", "app_icon");
        activity.getResources();
        // Notifications open the calling activity's class, with a fixed title string and the icon
        // id found above.
        Calrinex.setNotificationSettings(activity.getClass(), "チャリ走DX", drawableId);

        // プッシュ通知を受け取ったらUnityへ通知
        Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback() {
            @Override
            public void onReceive(String title, Map<String, String> parameters) {
                callUnity("receiveNotification");
            }
        });

        // On start-up, an already logged-in user is reported as "asyncLogin". If Facebook is bound
        // but its session is inactive, the session is activated first, and its success runs
        // asyncUpdateGraphDiff. Either way the graph is refreshed once.
        if (isLoggedinMember()) {
            callUnity("asyncLogin");
            if (hasBindedFacebook() && !isFacebookSessionActive()) {
                activateFacebookSession();
            } else {
                asyncUpdateGraphDiff();
            }
        }
    }

    /**
     * Loads packageName + ".R", scans its nested classes, and compares the text after '$' with
     * className, e.g. "R$drawable" matches "drawable". It then reads the static int field with the
     * given name and returns it. Any of the caught reflection failures is logged and 0 is
     * returned.
     */
    private static int getResourseIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            String rClassName = packageName + ".R";
            Class<?> klass = Class.forName(rClassName);
            Class<?> cls[] = klass.getClasses();
            for (int i = 0; i < cls.length; i++) {
                klass = cls[i];
                if (klass != null) {
                    if (klass.getName().split("\\$")[1].equals(className)) {
                        Field f = klass.getField(name);
                        // The field is static, so the object passed to getInt is ignored.
                        id = f.getInt(klass);
                        // Stops at the first nested class whose name matches.
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Log.d("Calrinex", e.toString());
        } catch (IllegalArgumentException e) {
            Log.d("Calrinex", e.toString());
        } catch (SecurityException e) {
            Log.d("Calrinex", e.toString());
        } catch (IllegalAccessException e) {
            Log.d("Calrinex", e.toString());
        } catch (NoSuchFieldException e) {
            Log.d("Calrinex", e.toString());
        }
        return id;
    }

    /**
     * ローカルプッシュ通知の追加を行います。<br>
     *
     * @param message  ローカルプッシュの表示するテキスト
     * @param datetime 通知する時間
     */
    public static void setLocalNotification(String message, String datetime) {
        // The input must follow this exact pattern, with four-digit year and 24-hour clock, read
        // in the device's default time zone. On a parse failure the error is logged and no alarm
        // is added.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            Date date = df.parse(datetime);
            Calrinex.addAlarm(message, date);
        } catch (ParseException e) {
            Log.e("Calrinex", e.getMessage(), e);
        }
    }

    /**
     * ローカルプッシュ通知のクリアを行います。
     */
    public static void clearLocalNotification() {
        Calrinex.clearAlarm();
    }

    /**
     * プレイギーIDを取得します。
     *
     * @return 取得したpalygieId
     */
    public static String getMyCalrinexId() {
        return Calrinex.getCalrinexId();
    }

    /**
     * 電話番号の認証を行います。
     *
     * @param phoneNumber 電話番号
     */
    public static void asyncVerifyPhoneNumber(String phoneNumber) {
        // Success sends the method name alone; every error goes through toast's generic mapping.
        Calrinex.asyncVerifyPhoneNumber(phoneNumber, new SimpleCalrinexCallback() {

            @Override
            public void onSuccess() {
                callUnity("asyncVerifyPhoneNumber");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncVerifyPhoneNumber", error, message);
            }
        });
    }

    /**
     * 電話番号の登録を行います。
     *
     * @param verification 電話番号認証コード
     */
    public static void asyncRegisterPhoneNumberWithSecret(String verification) {
        // After a successful registration, Unity is told first and the friend graph is synced
        // second.
        Calrinex.asyncRegisterPhoneNumberWithSecret(verification, new OnLoginCallback() {

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncRegisterPhoneNumberWithSecret", error, message);
            }

            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncRegisterPhoneNumberWithSecret");
                asyncUpdateGraphDiff();
            }
        });
    }

    /**
     * 電話番号の登録を行います。
     *
     * @param verification 電話番号認証コード
     */
    public static void asyncRegisterPhoneNumberSafeWithSecret(String verification) {
        // Three registration errors get their own "Register/..." messages and all others fall back
        // to toast. Success sends the same message as asyncRegisterPhoneNumberWithSecret, so Unity
        // handles both variants alike.
        Calrinex.asyncRegisterPhoneNumberSafeWithSecret(verification, new OnLoginCallback() {

            @Override
            public void onError(CalrinexError error, String message) {
                // 3Gでない場合の処理をハンドリング
                if (error.equals(CalrinexError.AlreadyRegistered)) {
                    callUnity("Register/AlreadyRegisterd");
                } else if (error.equals(CalrinexError.AuthFailed)) {
                    callUnity("Register/AuthFailed");
                } else if (error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
                    callUnity("Register/PhoneNumberLoginWithout3G");
                } else {
                    toast("asyncRegisterPhoneNumberSafeWithSecret", error, message);
                }
            }

            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncRegisterPhoneNumberWithSecret");
                asyncUpdateGraphDiff();
            }
        });
    }

    /**
     * 新規ユーザー登録を行います。
     */
    public static void asyncRegister() {

        // Plain registration reports "asyncRegister" and then syncs the friend graph.
        OnLoginCallback loginCallback = new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncRegister");
                asyncUpdateGraphDiff();
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncRegister", error, message);
            }
        };
        Calrinex.asyncRegister(loginCallback);
    }

    /**
     * 新規ユーザー登録用のコールバックを作成します。
     */
    public static void asyncRegisterSafe() {

        // Same success path and message as asyncRegister, but registration goes through
        // asyncRegisterWithPhoneNumberSafe and three errors get dedicated "Register/..." messages.
        OnLoginCallback loginCallback = new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncRegister");
                asyncUpdateGraphDiff();
            }

            @Override
            public void onError(CalrinexError error, String message) {
                // 3Gでない場合の処理をハンドリング
                if (error.equals(CalrinexError.AlreadyRegistered)) {
                    callUnity("Register/AlreadyRegisterd");
                } else if (error.equals(CalrinexError.AuthFailed)) {
                    callUnity("Register/AuthFailed");
                } else if (error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
                    callUnity("Register/PhoneNumberLoginWithout3G");
                } else {
                    toast("asyncRegisterSafe", error, message);
                }
            }
        };
        Calrinex.asyncRegisterWithPhoneNumberSafe(loginCallback);
    }

    /**
     * ログイン処理を行います。
     * プレイギーに登録済みの端末で利用して下さい。
     */
    public static void asyncLogin() {
        // Success repeats initialize's logged-in path: notify Unity, then activate the Facebook
        // session or update the graph directly.
        OnLoginCallback loginCallback = new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncLogin");
                if (hasBindedFacebook() && !isFacebookSessionActive()) {
                    activateFacebookSession();
                } else {
                    asyncUpdateGraphDiff();
                }
            }

            @Override
            public void onError(CalrinexError error, String message) {
                // 3Gでない場合の処理をハンドリング
                if (error.equals(CalrinexError.NotRegistered)) {
                    // 未登録の場合の処理
                    callUnity("Login/NotRegistered");
                } else if (error.equals(CalrinexError.AuthFailed)) {
                    // 認証に失敗した場合の処理
                    callUnity("Login/AuthFailed");
                } else if (error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
                    // 3G以外での電話番号ログインの処理
                    callUnity("Login/PhoneNumberLoginWithout3G");
                } else {
                    toast("asyncLogin", error, message);
                }
            }
        };
        Calrinex.asyncLogin(loginCallback);
    }

    /**
     * パスワード変更コードを取得します。
     */
    public static void asyncFetchPasswordChangeCode() {
        // Success embeds the code in the message after the first underscore. For example, code
        // "AB12" arrives as "asyncFetchPasswordChangeCode_AB12".
        Calrinex.asyncFetchPasswordChangeCode(new OnFetchPasswordChangeCodeCallback() {
            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchPasswordChangeCode", error, message);
            }

            @Override
            public void onSuccess(String password) {
                callUnity("asyncFetchPasswordChangeCode_" + password);
            }
        });
    }

    /**
     * パスワード変更コードを使用してアカウントの復旧を行います
     *
     * @param code 変更コード
     */
    public static void asyncLoginWithPasswordChaangeCode(String code) {
        // A recovery is reported to Unity as "asyncLogin", so it follows the normal login
        // handling. The graph is then updated directly, with no Facebook session check.
        OnLoginCallback loginCallback = new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncLogin");
                asyncUpdateGraphDiff();
            }

            @Override
            public void onError(CalrinexError error, String message) {
                // 3Gでない場合の処理をハンドリング
                if (error.equals(CalrinexError.NotRegistered)) {
                    // 未登録の場合の処理
                    callUnity("Login/NotRegistered");
                } else if (error.equals(CalrinexError.AuthFailed)) {
                    // 認証に失敗した場合の処理
                    callUnity("Login/AuthFailed");
                } else if (error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
                    // 3G以外での電話番号ログインの処理
                    callUnity("Login/PhoneNumberLoginWithout3G");
                } else {
                    toast("asyncLoginWithPasswordChangeCode", error, message);
                }
            }
        };
        Calrinex.asyncLoginWithPasswordChaangeCode(code, loginCallback);
    }

    /**
     * ログイン済みアカウントに電話番号を接続します。
     */
    public static void asyncBindPhoneNumber() {
        // Binding only notifies Unity; no graph update follows on success.
        Calrinex.asyncBindPhoneNumber(new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncBindPhoneNumber");
            }

            @Override
            public void onError(CalrinexError error, String message) {

                // Only AlreadyRegistered and the 3G case get "BindWithPhone/..." messages; other
                // errors go through toast.
                if (error.equals(CalrinexError.AlreadyRegistered)) {
                    callUnity("BindWithPhone/AlreadyRegisterd");
                } else if (error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
                    // 3Gチェック
                    callUnity("BindWithPhone/PhoneNumberLoginWithout3G");
                } else {
                    toast("asyncBindPhoneNumber", error, message);
                }
            }
        });
    }

    /**
     * 以前登録した電話番号の登録を削除します。
     */
    public static void asyncUnbindPhoneNumber() {
        Calrinex.asyncUnbindPhoneNumber(new SimpleCalrinexCallback() {
            @Override
            public void onSuccess() {
                callUnity("asyncUnbindPhoneNumber");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncUnbindPhoneNumber", error, message);
            }
        });
    }

    /**
     * Facebookアカウントで新規ユーザー登録を行います。
     */
    public static void asyncRegisterWithFacebook() {
        // Facebook registration reports the same "asyncRegister" message as the other
        // registrations, but syncs friends through the Facebook variant of the graph update.
        OnLoginCallback loginCallback = new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncRegister");
                asyncUpdateGraphDiffWithFacebook();
            }

            @Override
            public void onError(CalrinexError error, String message) {
                if (error.equals(CalrinexError.AlreadyRegistered)) {
                    // すでに登録済みの場合の処理
                    callUnity("RegisterFacebook/AlreadyRegisterd");
                } else {
                    toast("asyncRegisterWithFacebook", error, message);
                }
            }
        };

        Calrinex.asyncRegisterWithFacebook(loginCallback);
    }

    /**
     * Facebookアカウントでログイン処理を行います。<br>
     * プレイギーに登録済みの端末で利用して下さい。
     */
    public static void asyncLoginWithFacebook() {
        // Facebook login reports "asyncLogin" and syncs friends from Facebook rather than through
        // the session check used by asyncLogin.
        OnLoginCallback loginCallback = new OnLoginCallback() {
            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncLogin");
                asyncUpdateGraphDiffWithFacebook();
            }

            @Override
            public void onError(CalrinexError error, String message) {
                if (error.equals(CalrinexError.NotRegistered)) {
                    callUnity("Login/NotRegistered");
                } else if (error.equals(CalrinexError.AuthFailed)) {
                    callUnity("Login/AuthFailed");
                } else {
                    toast("asyncLoginWithFacebook", error, message);
                }
            }
        };
        Calrinex.asyncLoginWithFacebook(loginCallback);
    }

    /**
     * ログイン済みアカウントとFacebookアカウントの接続を行います。
     */
    public static void asyncBindFacebookAccount() {
        // Only AlreadyRegistered gets a dedicated "BindWithFacebook/..." message; success triggers
        // no graph update.
        Calrinex.asyncBindFacebookAccount(new OnLoginCallback() {

            @Override
            public void onSuccess(String _calrinexId) {
                callUnity("asyncBindFacebookAccount");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                if (error.equals(CalrinexError.AlreadyRegistered)) {
                    // すでに登録済みの場合の処理
                    callUnity("BindWithFacebook/AlreadyRegisterd");
                } else {
                    toast("asyncBindFacebookAccount", error, message);
                }
            }
        });
    }

    /**
     * Facebookアカウントの接続を解除します。
     */
    public static void asyncUnbindFacebookAccount() {
        Calrinex.asyncUnbindFacebookAccount(new SimpleCalrinexCallback() {

            @Override
            public void onSuccess() {
                callUnity("asyncUnbindFacebookAccount");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncUnbindFacebookAccount", error, message);
            }
        });
    }

    /**
     * Facebookセッションを有効にします。
     */
    public static void activateFacebookSession() {
        // On success the returned name is ignored; Unity is notified and the non-Facebook graph
        // update follows.
        Calrinex.activateFacebookSession(new OnFacebookLoginCallback() {

            @Override
            public void onSuccess(String _calrinexId, String _name) {
                callUnity("activateFacebookSession");
                asyncUpdateGraphDiff();
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("activateFacebookSession", error, message);
            }
        });
    }

    /**
     * Facebookセッションが有効な場合 true を返します。
     *
     * @return Is Facebook Active
     */
    public static boolean isFacebookSessionActive() {
        return Calrinex.isFacebookSessionActive();
    }

    /**
     * フレンド紹介コードを取得します。
     *
     * @return フレンド紹介コード
     */
    public static String getInviteCode() {
        return Calrinex.getInviteCode();
    }

    /**
     * フレンド紹介コードを登録します。
     *
     * @param code フレンド紹介コード
     */
    public static void asyncRegisterInviteCode(String code) {
        Calrinex.asyncRegisterInviteCode(code, new SimpleCalrinexCallback() {

            @Override
            public void onSuccess() {
                callUnity("asyncRegisterInviteCode");
            }

            @Override
            public void onError(CalrinexError error, String reason) {
                toast("asyncRegisterInviteCode", error, reason);
            }
        });
    }

    /**
     * ユーザーが存在し、ログイン済みかを返します。
     *
     * @return Is LoggedinMember
     */
    public static boolean isLoggedinMember() {
        return Calrinex.isLoggedinMember();
    }

    /**
     * ユーザー登録が済んでいればtrueを返します。
     *
     * @return Register完了か
     */
    public static boolean hasRegistered() {
        return Calrinex.hasRegistered();
    }

    /**
     * プレイギーの初期化が終わっていればtrueを返します。
     *
     * @return 初期化完了か
     */
    public static boolean hasInitialized() {
        return Calrinex.hasInitialized();
    }

    /**
     * Facebookアカウントとの接続が済んでいる場合trueを返します。
     *
     * @return Facebookとの接続有無
     */
    public static boolean hasBindedFacebook() {
        return Calrinex.hasBindedFacebook();
    }

    /**
     * 電話番号登録アカウントとの接続が済んでいる場合trueを返します。
     *
     * @return 電話番号との接続有無
     */
    public static boolean hasBindedPhoneNumber() {
        return Calrinex.hasBindedPhoneNumber();
    }

    /**
     * Graphの反映を行います。
     */
    public static void asyncUpdateGraphDiff() {
        // The friend list returned here is not stored in the friends cache; Unity has to call
        // asyncFetchFriends to fill it.
        Calrinex.asyncUpdateGraphDiff(new OnUpdateGrapheCallback() {

            @Override
            public void onSuccess(List<Friend> _friendSet) {
                callUnity("asyncUpdateGraphDiff");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncUpdateGraphDiff", error, message);
            }
        });
    }

    /**
     * Facebookからのフレンド情報の反映を行います。
     */
    public static void asyncUpdateGraphDiffWithFacebook() {
        // Success and error are reported under the same name as asyncUpdateGraphDiff, so Unity
        // cannot tell the two sources apart.
        Calrinex.asyncUpdateGraphDiffWithFacebook(new OnUpdateGrapheCallback() {
            @Override
            public void onSuccess(List<Friend> _friendSet) {
                callUnity("asyncUpdateGraphDiff");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncUpdateGraphDiff", error, message);
            }
        });
    }

    /**
     * ローカルにあるフレンド情報リストが空かどうかをチェックします。
     *
     * @return 空かどうかのチェック
     */
    public static boolean checkFriendsListEmpty() {
        // Reflects only the last successful asyncFetchFriends; graph updates do not change it.
        return friends.isEmpty();
    }

    /**
     * ローカルにあるフレンド情報を取得します。
     *
     * @return 取得したリスト
     */
    public static ArrayList<Friend> getFriendsList() {
        // Returns a copy, so callers can modify the result without touching the cache.
        ArrayList<Friend> list = new ArrayList<Friend>(friends);
        return list;
    }


    /**
     * サーバーからのフレンド情報の取得を行います。
     */
    public static void asyncFetchFriends() {
        Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {

            @Override
            public void onSuccess(List<Friend> _friendSet) {
                // Clearing and refilling keeps the same list object, which getFriendsList copies
                // from.
                friends.clear();
                friends.addAll(_friendSet);
                callUnity("asyncFetchFriends");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchFriends", error, message);
            }
        });
    }

    /**
     * ローカルにあるスコアランキング情報をステージ毎に取得します。
     *
     * @return リスト
     */
    public static List<RankingItem> getRankingCurrentWithStage(final String stage) {
        // Key built the same way asyncFetchRankingCurrentWithStage stores it; before a fetch this
        // yields an empty list.
        String key = stage + "_Current";
        return getRankingStage(key);
    }

    /**
     * 該当する週のステージランキング情報を全て取得します。
     *
     * @param stage, 該当の番号
     */
    public static void asyncFetchRankingCurrentWithStage(final String stage) {
        Calrinex.asyncFetchRankingCurrentWithStage(stage, new OnFetchRankingCallback() {

            @Override
            public void onSuccess(List<RankingItem> ranking, Date t) {
                // Overwrites any earlier current ranking for this stage, including one stored by
                // asyncSendScoreWithStage.
                String key = stage + "_Current";
                rankigns.put(key, ranking);
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String datetime = df.format(t);
                // Message format is "asyncFetchRankingCurrentWithStage_<stage>_<yyyy/MM/dd
                // HH:mm:ss>". The formatted time contains no underscore, so the text after the
                // last underscore is always the time.
                callUnity("asyncFetchRankingCurrentWithStage_" + stage + "_" + datetime);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchRankingCurrentWithStage_" + stage, error, message);
            }
        });
    }

    /**
     * ローカルにある前回のランキング情報を取得する。
     *
     * @return リスト
     */
    public static List<RankingItem> getRankingPreviousWithStage(final String stage) {
        String key = stage + "_Previous";
        return getRankingStage(key);
    }

    /**
     * 1つ前の週のステージランキング情報を全て取得する
     *
     * @param stage, 該当の番号
     */
    public static void asyncFetchRankingPreviousWithStage(final String stage) {
        Calrinex.asyncFetchRankingPreviousWithStage(stage, new OnFetchRankingCallback() {
            @Override
            public void onSuccess(List<RankingItem> ranking, Date t) {
                // Stored under the "_Previous" key; the returned date is not used, so the message
                // carries only the stage.
                String key = stage + "_Previous";
                rankigns.put(key, ranking);
                callUnity("asyncFetchRankingPreviousWithStage_" + stage);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchRankingPreviousWithStage_" + stage, error, message);
            }
        });
    }

    /**
     * 直近のプッシュ通知のパラメータを取得します。
     *
     * @return 直近の通知パラメータ
     */
    public static Map<String, String> getNotificationParameters() {
        return Calrinex.getNotificationParameters();
    }

    /**
     * ステージ毎のランキング情報を取得します。
     *
     * @return リスト
     */
    public static List<RankingItem> getRankingStage(String stage) {
        // A missing key yields a new empty list that is not cached; a present key returns the list
        // held in the map itself.
        List<RankingItem> list = rankigns.get(stage);
        if (list == null)
            list = new ArrayList<RankingItem>();
        return list;
    }

    /**
     * ステージ毎のランキング情報を取得します。
     *
     * @param stage, 該当の週のランキング
     */
    public static void asyncFetchRankingStage(final String stage) {
        Calrinex.asyncFetchRankingStage(stage, new OnFetchRankingCallback() {

            @Override
            public void onSuccess(List<RankingItem> ranking, Date t) {
                // Stored under the bare stage string, in the same map as the suffixed keys. For
                // example, passing "3_Current" here would replace the current ranking of stage
                // "3".
                rankigns.put(stage, ranking);
                callUnity("asyncFetchRankingStage_" + stage);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchRankingStage_" + stage, error, message);
            }
        });
    }

    /**
     * スコア送信を行います。
     * 送信に成功するとローカルの現在のランキングを更新します。
     *
     * @param score
     * @param stage
     * @param option
     */
    public static void asyncSendScoreWithStage(int score, final String stage, String option) {
        // A successful send replaces the stage's current ranking with the one the server returns,
        // so getRankingCurrentWithStage reflects the new score without another fetch.
        Calrinex.asyncSendScoreWithStage(score, stage, option, new OnSendScoreCallback() {
            @Override
            public void onSuccess(List<RankingItem> ranking, Date t) {
                rankigns.put(stage + "_Current", ranking);
                rankigns.put(stage + "_Current", ranking);
                // A new SimpleDateFormat is made per call rather than sharing one instance between
                // callbacks.
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String datetime = df.format(t);
                // Same message layout as the current-ranking fetch: prefix, stage, then the
                // formatted time after the last underscore.
                callUnity("asyncSendScoreWithStage_" + stage + "_" + datetime);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncSendScoreWithStage_" + stage, error, message);
            }
        });
    }

    /**
     * Encodes the cached icon as PNG bytes for Unity; the quality argument has no effect on PNG.
     * Call only after checkIcon returns true, because a missing id leaves bitmap null.
     */
    public static byte[] getIcon(String calrinexId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = icons.get(calrinexId);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Lets Unity test the cache before calling getIcon.
     */
    public static boolean checkIcon(String calrinexId) {
        Bitmap bitmap = icons.get(calrinexId);
        return bitmap != null;
    }

    /**
     * 指定したユーザーのアイコンを取得します。
     * ローカルにある場合でも強制的にサーバーから取得します。
     * ローカルにアイコン画像があるかを調べるには、checkIcon()を利用してください
     *
     * @param calrinexId
     */
    public static void asyncFetchIconForcibly(final String calrinexId) {
        // Always hits the server and caches the result under the requested id, not the returned
        // one. An error removes the id from iconsLoading so asyncFetchIcon can try again.
        Calrinex.asyncFetchIcon(calrinexId, new OnFetchImageCallback() {
            @Override
            public void onSuccess(String fetchedId, Bitmap icon) {
                icons.put(calrinexId, icon);
                callUnity("asyncFetchIcon_" + calrinexId);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                iconsLoading.remove(calrinexId);
                toast("asyncFetchIcon_" + calrinexId, error, message);
            }
        });
    }

    /**
     * 指定したユーザーのアイコンを取得します。<br>
     * すでに取得を要求済みの場合はサーバーからの取得を行いません。
     *
     * @param calrinexId
     */
    public static void asyncFetchIcon(final String calrinexId) {
        // Skips ids already requested; the id is added before the fetch starts, so a second call
        // made while the first is in flight is also skipped.
        if (!iconsLoading.contains(calrinexId)) {
            iconsLoading.add(calrinexId);
            asyncFetchIconForcibly(calrinexId);
        }
    }

    /**
     * 複数のIconをまとめて取得します。
     *
     * @param calrinexIds, 取得するユーザーのplaygieId
     */
    public static void asyncFetchAllIcons(List<String> calrinexIds) {
        // The bulk fetch bypasses iconsLoading, and putAll overwrites existing cache entries for
        // the same ids.
        Calrinex.asyncFetchAllIcons(calrinexIds, new OnFetchAllIconsCallback() {
            @Override
            public void onSuccess(Map<String, Bitmap> icons) {
                // Qualified with the class name because the callback parameter shadows the static
                // icons field.
                CalrinexForUnity.icons.putAll(icons);
                callUnity("asyncFetchAllIcons");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchAllIcons", error, message);
            }
        });
    }

    /**
     * プレイギー通知などで表示を行う名前を取得します。
     *
     * @param calrinexId
     */
    public static void asyncFetchDisplayName(final String calrinexId) {
        Calrinex.asyncFetchDisplayName(calrinexId, new OnFetchDisplayNameCallback() {
            @Override
            public void onSuccess(String fetchedId, String name) {
                // The success message carries the fetched name, not the id, so the caller must
                // match replies by order. Error messages carry the id instead.
                callUnity("asyncFetchDisplayName_" + name);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchDisplayName_" + calrinexId, error, message);
            }
        });
    }

    /**
     * プレイギー通知などで表示を行う名前を更新します。
     *
     * @param name
     */
    public static void asyncUpdateDisplayName(String name) {
        Calrinex.asyncUpdateDisplayName(name, new SimpleCalrinexCallback() {

            @Override
            public void onSuccess() {
                callUnity("asyncUpdateDisplayName");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncUpdateDisplayName", error, message);
            }
        });
    }

    /**
     * Playgieのサーバーへアイコンの更新を行います。
     */
    public static void asyncUpdateIcon(byte[] byteData) {
        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes with default options; undecodable bytes give a null bitmap, which is passed to
        // the SDK as is.
        bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length, opts);

        Calrinex.asyncUpdateIcon(bitmap, new SimpleCalrinexCallback() {
            @Override
            public void onSuccess() {
                // Clearing the user's own id lets a later asyncFetchIcon download the new icon.
                // The old bitmap stays in icons until that download replaces it.
                iconsLoading.remove(CalrinexForUnity.getMyCalrinexId());
                callUnity("asyncUpdateIcon");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncUpdateIcon", error, message);
            }
        });
    }

    /**
     * ローカルにあるRelatedItemsが空かどうかをチェックします。
     *
     * @return 空かどうかのチェック
     */
    public static boolean checkRelatedItemListEmpty() {
        // Null means nothing has been fetched yet and counts as empty.
        if (relatedItem == null)
            return true;
        else
            return relatedItem.isEmpty();
    }

    /**
     * Returns the cached list itself, or null before the first successful fetch.
     */
    public static List<RelatedItem> getRelatedItem() {
        return relatedItem;
    }

    /**
     * RelatedItemsの取得を行います。
     * 完了するとUnityへ"asyncFetchRelatedItems"が通知されます。
     */
    public static void asyncFetchRelatedItems() {
        Calrinex.asyncFetchRelatedItems(new OnFetchRelatedItemsCallback() {
            @Override
            public void onSuccess(List<RelatedItem> items) {
                // Replaces the reference rather than copying into an existing list.
                relatedItem = items;
                callUnity("asyncFetchRelatedItems");
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchRelatedItems", error, message);
            }
        });
    }

    /**
     * Casts the item at index to RelatedApp, so the index must be within the list and point at a
     * RelatedApp. A null friends list counts as 0.
     */
    public static int getRelatedItemFriendsSize(int index) {
        RelatedApp app = (RelatedApp) relatedItem.get(index);
        if (app.getFriends() == null) {
            return 0;
        } else {
            return app.getFriends().size();
        }
    }

    /**
     * Same PNG encoding as getIcon. Call only after checkBanner returns true for this URL.
     */
    public static byte[] getBanner(String url) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = banners.get(url);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static boolean checkBanner(String url) {
        Bitmap bitmap = banners.get(url);
        return bitmap != null;
    }


    /**
     * 指定されたURLのバナー画像を取得します。
     *
     * @param url
     */
    public static void asyncFetchBanner(final String url) {
        // Cached under the requested URL. The error message lacks the URL, so Unity cannot tell
        // which banner failed.
        Calrinex.asyncFetchBanner(url, new OnFetchImageCallback() {
            @Override
            public void onSuccess(String fetchedUrl, Bitmap banner) {
                banners.put(url, banner);
                callUnity("asyncFetchBanner_" + url);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                toast("asyncFetchBanner", error, message);
            }
        });
    }

    /**
     * プレゼントの送信を行います。
     *
     * @param toCalrinexId              送り先のプレイギーID
     * @param category                 プレゼントの種類
     * @param content                  プレゼントの内容
     * @param pushNotificationTemplate プッシュ通知のテンプレート
     */
    public static void asyncSendPresent(final String toCalrinexId, final String category,
                                        String content, String pushNotificationTemplate) {
        Calrinex.asyncSendPresent(toCalrinexId, category, content, pushNotificationTemplate,
                new SimpleCalrinexCallback() {
                    @Override
                    public void onSuccess() {
                        // Category and recipient are included so Unity can match the reply to its
                        // request, e.g. "asyncSendPresent_coin_<id>".
                        callUnity("asyncSendPresent_" + category + "_" + toCalrinexId);
                    }

                    @Override
                    public void onError(CalrinexError err, String msg) {
                        toast("asyncSendPresent_" + category + "_" + toCalrinexId, err, msg);
                    }
                });
    }

    /**
     * 現在自分が所有しているPresentsをすべて取得します。
     */
    public static void asyncFetchPresents() {
        Calrinex.asyncFetchPresents(new OnFetchPresentsCallback() {
            @Override
            public void onError(CalrinexError err, String msg) {
                toast("asyncFetchPresents", err, msg);
            }

            @Override
            public void onSuccess(List<Present> mPresetns) {
                // The returned list replaces the cache; no local filtering is done.
                presents = mPresetns;
                callUnity("asyncFetchPresents");
            }
        });
    }

    /**
     * Null counts as empty, matching checkRelatedItemListEmpty.
     */
    public static boolean checkPresentListEmtpy() {
        if (presents == null)
            return true;
        else
            return presents.isEmpty();
    }

    /**
     * Returns the cached list itself, or a new empty list when nothing is cached.
     */
    public static List<Present> getPresentList() {
        if (presents == null)
            return new ArrayList<Present>();
        else
            return presents;
    }

    /**
     * 指定したプレゼントを受け取ります。
     *
     * @param presentId
     */
    public static void asyncReceivePresent(final String presentId) {
        // Receiving does not remove the present from the local cache; call asyncFetchPresents
        // again to refresh the list.
        Calrinex.asyncReceievePresent(presentId, new SimpleCalrinexCallback() {
            @Override
            public void onSuccess() {
                callUnity("asyncReceivePresent_" + presentId);
            }

            @Override
            public void onError(CalrinexError err, String msg) {
                toast("asyncReceivePresent_" + presentId, err, msg);
            }
        });
    }

    /**
     * UnitySendMessageを利用して、Unity側にMessageを送信します。
     *
     * @param message
     */
    private static void callUnity(String message) {
        // Every result reaches Unity only as this one string, so data goes back through the static
        // getters.
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT_NAME, CALLBACK_METHOD_NAME, message);
    }

    /**
     * Shows nothing itself; it maps each error to a Unity message. "ALERT/..." covers account ban,
     * 3G, maintenance, flight mode, network and server state. Every other error becomes
     * "ERROR_<methodName>/CalrinexError<name>"; for example, ObjectNotFound from asyncFetchFriends
     * gives "ERROR_asyncFetchFriends/CalrinexErrorObjectNotFound". Maintenance appends the server
     * message, and flight mode and no-network append methodName so Unity can retry that call.
     */
    private static void toast(String methodName, CalrinexError error, String message) {
        // Debug log only; it does not affect which message is sent.
        Log.d("Calrinex", "3G -> " + (error == CalrinexError.PhoneNumberLoginWithout3G));
        // 3Gでない場合と、ネットワークエラーの処理
        if (error == CalrinexError.AccountBanned) {
            callUnity("ALERT/AccountBanned");
        } else if (error == CalrinexError.AlreadyRegistered || error == CalrinexError.AlreadyInvited) {
            callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
        } else if (error == CalrinexError.PhoneNumberLoginWithout3G) {
            // 3Gチェック
            callUnity("ALERT/PhoneNumberLoginWithout3G");
        } else if (error == CalrinexError.AuthFailed || error == CalrinexError.InvalidAPIParameter
                || error == CalrinexError.InvalidGameToken) {
            // 認証エラー
            callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
        } else if (error == CalrinexError.Maintenance) {
            // メンテナンス中
            callUnity("ALERT/Maintenance_" + message);
        } else if (error == CalrinexError.NetworkFlightMode) {
            // 機内モード
            callUnity("ALERT/NetworkFlightMode_" + methodName);
        } else if (error == CalrinexError.NetworkUnAvailable) {
            // ネットワークエラーの場合
            callUnity("ALERT/NetworkUnAvailable_" + methodName);
        } else if (error == CalrinexError.None || error == CalrinexError.NotRegistered ||
                error == CalrinexError.ObjectNotFound) {
            // アラートではなくエラーとしてUnityへ送る
            callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
        } else if (error == CalrinexError.ServerFailed) {
            // サーバエラー
            callUnity("ALERT/ServerFailed");
        } else if (error == CalrinexError.ServerTooBusy) {
            // 混雑
            callUnity("ALERT/ServerTooBusy");
        } else {
            // 上記以外のエラー
            callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
        }
    }

    //Unity専用ScoreManager

    private static ScoreManager scoreManager;
    /**
     * Token for the current play, set by startPlay; null until then, which getScore and setScore
     * reject.
     */
    private static PlaySessionToken token;

    /**
     * プレイを開始します。
     */
    public static void startPlay() {
        // The ScoreManager exists only after initialize.
        if (scoreManager == null)
            throw new RuntimeException("call initialize");
        // Each call replaces the token, so a temp score stored under the previous play is no
        // longer reachable through getScore.
        token = scoreManager.startPlay();
    }

    /**
     * 一時保持スコアを取得します。
     */
    public static int getScore() {
        // getScore and setScore both require startPlay to have run at least once.
        if (token == null)
            throw new RuntimeException("call startPlay");
        return scoreManager.getTempScore(token);
    }

    /**
     * 一時保持スコアを設定します。
     *
     * @param score
     */
    public static void setScore(int score) {
        if (token == null)
            throw new RuntimeException("call startPlay");
        scoreManager.putTempScore(token, score);
    }


    /**
     * クリップボードにテキストをコピーします。
     *
     * @param text
     */
    public static void copyText(final String text) {
        // Clipboard access is posted to the UI thread of the stored activity; context must be set
        // by initialize first.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Below API 11 the older android.text.ClipboardManager is used with setText. From
                // 11 on, a plain-text ClipData labelled "copy text" is set as the primary clip.
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(text);
                } else {
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData cd = ClipData.newPlainText("copy text", text);
                    cm.setPrimaryClip(cd);
                }
            }
        });
    }

}
