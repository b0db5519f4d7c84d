/*
 * Exposes a static API for a game SDK over one shared instance that initialize creates and
 * onDestroy clears, holding an API accessor, a device accessor, a LocalDB, a Facebook accessor and
 * the host Activity. Nearly every method reaches that instance through getInstance, which throws
 * IllegalStateException until initialize has run. Most async entry points validate their
 * arguments, call checkReachability, and then delegate to APIAccessor, with any early failure
 * reported through the caller's callback instead of thrown. Phone-number flows also require an
 * available mobile network. Scores are merged with a stored unsent score, and push or intent
 * extras are held in a static map that is read once.
 */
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
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * In order to use Calrinex SDK, call
 * {@link Calrinex#initialize(Activity, String, String)} at first.
 * 
 */
public final class Calrinex {
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "Calrinex";
    /**
     * The single live instance; null before initialize and after onDestroy.
     * checkDuplicateInitialization and checkInitalized both test this field.
     */
    private static Calrinex instance = null;
    private APIAccessor api;
    private DeviceAccessor device;
    /**
     * Host Activity, used for system services, runOnUiThread, alarms and LocalDB construction;
     * onDestroy sets it to null.
     */
    private Activity context;
    /**
     * Only setShouldLockApi, unlockAPI and shouldLockApi touch this flag; nothing else in this
     * class reads it.
     */
    private boolean shouldLockApi = false;
    /**
     * Shared LocalDB returned by getLocalDB. Several methods open a separate LocalDB on the same
     * context instead of using this one.
     */
    private LocalDB localDB;
    /**
     * Static, so pending parameters outlive onDestroy and a re-initialization. Written by
     * setNotificationParameters and read-and-cleared by getNotificationParameters.
     */
    private static Map<String, String> notificationParameters;
    private FacebookAccessor facebook;
    /**
     * Null until setOnReceivedNotificationCallback is called. While it is null,
     * onReceivedNotification only logs.
     */
    private OnReceiveNotificationCallback notificationCallback;

    /**
     * Rejects null arguments with NullPointerException before building anything. The accessors are
     * created before registerGCM, and the Facebook accessor last.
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
        device = factoryDeviceAccessor(context, useMockDevice);
        api = factoryAPIAccessor(context, gameKey, gameToken, useMockApi);

        // Exceptions from the GCM helper checks are not caught here, so they propagate out of
        // initialize and leave instance unset.
        registerGCM(context);
        facebook = new FacebookAccessor(context);
        Log.d(TAG, "calrinex initalized built: 2014/02/26");
    }

    /**
     * initialize the game with key and token
     * 
     * @param context
     *            the Activity
     * @param gameKey
     *            the game key
     * @param gameToken
     *            the game token
     * 
     * @throws IllegalStateException
     *             if this method is called twice
     */
    public static void initialize(Activity context, String gameKey,
            String gameToken) {
        // Production entry point: both the API and device accessors are the real ones, not mocks.
        initialize(context, gameKey, gameToken, false, false);
    }

    /**
     * initialize the game with key and token in test mode
     * 
     * @param context
     *            the Activity
     * @param gameKey
     *            the game key
     * @param gameToken
     *            the game token
     * @param useMockApi
     *            api access will be mocked if true
     * @param useMockDevice
     *            device access will be mocked if true
     * 
     * @throws IllegalStateException
     *             if this method is called twice
     */
    public static void initialize(Activity context, String gameKey,
            String gameToken, boolean useMockApi, boolean useMockDevice) {
        // Runs before the constructor, so a second call fails without side effects. If the
        // constructor throws, instance stays null and initialize can be called again.
        checkDuplicateInitialization();
        instance = new Calrinex(context, gameKey, gameToken, useMockApi,
                useMockDevice);
    }

    /**
     * set activity class for notification
     * 
     * @param appClass
     * @param appName
     * @param iconId
     */
    public static void setNotificationSettings(Class<?> appClass, String appName,
            int iconId) {
        // appClass must be non-null, since getName is called on it while logging. The settings go
        // to a new LocalDB over the instance context, so they persist beyond this object.
        Log.d(TAG, "setNotificationSettings: " + appClass.getName() + " title:"
                + appName + " icon:" + iconId);
        LocalDB db = new LocalDB(getInstance().context);
        db.setAppClass(appClass);
        db.setAppName(appName);
        db.setAppIconId(iconId);
    }

    // called internally
    private void registerGCM(Context context) {
        GCMRegistrar.checkDevice(context); // In device?
        GCMRegistrar.checkManifest(context); // In AndroidManifest.xml?

        // An empty registration ID means the device has not registered yet. Already-registered
        // devices skip the whole block.
        String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
            ApplicationInfo appliInfo = null;
            try {
                appliInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // The sender ID is stored as an integer meta-data entry named GCMSenderId. Missing
                // meta-data, or a missing key (Bundle.getInt returns 0), yields the text "0",
                // which the next check rejects. A stored 12345 becomes "12345" and is registered.
                String pushId = String.valueOf(appliInfo.metaData != null ? appliInfo.metaData
                        .getInt("GCMSenderId") : 0);
                if (pushId != null && !pushId.equals("0")) {
                    GCMRegistrar.register(context, pushId);
                } else {
                    Log.d(TAG, "corrupt CGMSenderId in AndroidManifest");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "missing CGMSenderId in AndroidManifest");
            }
        }
    }


    // register phone number with secret code
    public static void asyncRegisterPhoneNumberWithSecret(String code,
            final OnLoginCallback callback) {
        // Reachability comes first and reports NetworkFlightMode or NetworkUnAvailable through the
        // callback.
        if (!checkReachability(callback)) {
            return;
        }

        // Needs an available mobile network, not just any connection. On Wi-Fi with no usable
        // mobile network this reports PhoneNumberLoginWithout3G.
        if(!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }

        LocalDB db = new LocalDB(getInstance().context);
        // Pairs the secret code with the phone number LocalDB stored as sent. This method differs
        // from the Safe variant only in passing true instead of false as the fourth argument.
        String phonenumber = db.getSentPhoneNumber();
        getApiAccessor().asyncRegisterPhoneNumberWithSecret(code, phonenumber, getDeviceAccessor().getDefaultPassword(), true,
                callback);
    }

    // safe register phone number with secret code
    public static void asyncRegisterPhoneNumberSafeWithSecret(String code,
                                                          final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }

        if(!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }

        LocalDB db = new LocalDB(getInstance().context);
        String phonenumber = db.getSentPhoneNumber();
        // The Safe variant passes false here; otherwise it matches
        // asyncRegisterPhoneNumberWithSecret.
        getApiAccessor().asyncRegisterPhoneNumberWithSecret(code, phonenumber, getDeviceAccessor().getDefaultPassword(), false,
                callback);
    }

    // verify phone number
    public static void asyncVerifyPhoneNumber(String phonenumber,
                                              final SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        if(!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }
        // The number is normalized by Uci.regularizePhone before it goes to the API.
        String reg = Uci.regularizePhone(phonenumber);
        getApiAccessor().asyncVerifyPhoneNumber(reg, callback);
    }

    // connect to facebook and register in Calrinex
    public static void asyncRegisterWithFacebook(
                                                 final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }

        // On Facebook success the friend id becomes a Facebook Uci and is recorded with the name
        // in the synced-UCI store, so asyncUpdateGraphDiff later excludes it. It then registers
        // with the Facebook accessor's default password. Facebook errors are logged and passed to
        // the caller.
        getInstance().facebook.login(new OnFacebookLoginCallback() {

            public void onError(CalrinexError error, String message) {
                Log.d(TAG, error.toString());
                callback.onError(error, message);
            }

            public void onSuccess(String id, String name) {
                Uci uci = Uci.facebook(id);

                SyncedUciDBHelper db = new SyncedUciDBHelper(
                        getInstance().context);
                db.addUci(uci.toString(), name);

                getApiAccessor().asyncRegister(uci,
                        getInstance().facebook.getDefaultPassword(), true, callback);
                db.close();
            }
        });
    }

    // login with facebook credential
    public static void asyncLoginWithFacebook(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // Same Facebook flow as asyncRegisterWithFacebook, except that it ends in asyncLogin with
        // no password-change code.
        getInstance().facebook.login(new OnFacebookLoginCallback() {

            public void onError(CalrinexError error, String message) {
                Log.d(TAG, error.toString());
                callback.onError(error, message);
            }

            public void onSuccess(String id, String name) {
                Uci uci = Uci.facebook(id);

                SyncedUciDBHelper db = new SyncedUciDBHelper(
                        getInstance().context);
                db.addUci(uci.toString(), name);

                getApiAccessor().asyncLogin(uci,
                        getInstance().facebook.getDefaultPassword(), null, callback);
                db.close();
            }
        });
    }

    // bind facebook and login
    public static void asyncBindFacebookAccount(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }

        // Same Facebook flow, but addUciForLogin attaches the Facebook identity to the current
        // account instead of registering or logging in.
        getInstance().facebook.login(new OnFacebookLoginCallback() {

            public void onError(CalrinexError error, String message) {
                Log.d(TAG, error.toString());
                callback.onError(error, message);
            }

            public void onSuccess(String id, String name) {
                Uci uci = Uci.facebook(id);

                SyncedUciDBHelper db = new SyncedUciDBHelper(
                        getInstance().context);
                db.addUci(uci.toString(), name);

                getApiAccessor().addUciForLogin(uci,
                        getInstance().facebook.getDefaultPassword(), callback);

                db.close();
            }
        });
    }

    // bind phone number and login
    public static void asyncBindPhoneNumber(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        Uci uci = null;
        try {
            // getSelfUci may throw SecurityException when the phone permission is missing, which
            // is reported as InvalidPermission. The mobile-network check sits inside the same try
            // block.
            uci = getDeviceAccessor().getSelfUci();
            if(!isConnectedWith3G()) {
                callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
                return;
            }

        } catch (SecurityException e) {
            callback.onError(CalrinexError.InvalidPermission, e.getMessage());
            return;
        }

        // A null Uci means the device gave no phone number of its own.
        if (uci == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
            return;
        }
        getApiAccessor().addUciForLogin(uci,
                getDeviceAccessor().getDefaultPassword(),
                callback);
    }

    // unbind login facebook credentials from account
    public static void asyncUnbindFacebookAccount(
            final SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // The binding flag comes from LocalDB and the id from the Facebook accessor. A bound
        // account with no fetched id is reported as AuthFailed.
        if (hasBindedFacebook()) {
            String facebookselfid = getFacebookSelfId();
            if (facebookselfid == null) {
                callback.onError(CalrinexError.AuthFailed,
                        "no facebook id fetched");
                return;
            }
            Uci uci = Uci.facebook(facebookselfid);
            getApiAccessor().asyncUnbindUci(uci, callback);

        } else {
            callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
        }
    }

    // unbind phone number from account
    public static void asyncUnbindPhoneNumber(final SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // Unbinding uses the device's own number as the Uci, so a missing permission or missing
        // number stops the call before any server request.
        if (hasBindedPhoneNumber()) {
            Uci uci = null;
            try {
                uci = getDeviceAccessor().getSelfUci();
            } catch (SecurityException e) {
                callback.onError(CalrinexError.InvalidPermission, e.getMessage());
                return;
            }

            if (uci == null) {
                callback.onError(CalrinexError.InvalidAPIParameter,
                        "no phonenumber");
                return;
            }
            getApiAccessor().asyncUnbindUci(uci, callback);

        } else {
            callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
        }
    }


    /**
     * Guard used only by initialize.
     */
    private static void checkDuplicateInitialization() {
        if (instance != null) {
            throw new IllegalStateException("dupulicate init");
        }
    }

    /**
     * Shared path to the instance for almost every method; it throws IllegalStateException before
     * initialization.
     */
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
     * register device to calrinex server async
     * 
     * @param callback
     */
    public static void asyncRegister(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // The device Uci and password both come from LocalDB, and each is generated and stored on
        // first use. A later asyncLogin therefore presents the same credentials that registration
        // used.
        Uci uci = Uci.device(getDeviceId());
        getApiAccessor().asyncRegister(uci, getDevicePassword(), true, callback);
    }

    /**
     * register device with phone number async
     *
     * @param callback
     */
    public static void asyncRegisterWithPhoneNumber(final OnLoginCallback callback) {
        // Uses the device accessor's default password with the explicit-password overload.
        asyncRegisterWithPhoneNumber(getDeviceAccessor().getDefaultPassword(), callback);
    }

    /**
     * register device with phone number async
     * @param callback
     */
    public static void asyncRegisterWithPhoneNumberSafe(final OnLoginCallback callback) {
        asyncRegisterWithPhoneNumberSafe(getDeviceAccessor().getDefaultPassword(), callback);
    }

    /**
     * register device with phone number async
     * 
     * @param callback
     */
    public static void asyncRegisterWithPhoneNumber(String password, final OnLoginCallback callback) {
    	// Checks run in this order: null password, reachability, own phone Uci, mobile network.
    	// The first failure is reported and stops the call.
    	if (password == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "missing password");
            return;
    	}
        if (!checkReachability(callback)) {
            return;
        }

        Uci uci = null;
        try {
            uci = getDeviceAccessor().getSelfUci();
        } catch (SecurityException e) {
            callback.onError(CalrinexError.InvalidPermission, e.getMessage());
            return;
        }

        if (uci == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
            return;
        }

        if(!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }

        // Passes true here, while asyncRegisterWithPhoneNumberSafe passes false; what the flag
        // means is decided in APIAccessor.
        getApiAccessor().asyncRegister(uci, password, true, callback);
    }

    /**
     * register device with phone number async
     *
     * @param callback
     */
    public static void asyncRegisterWithPhoneNumberSafe(String password, final OnLoginCallback callback) {
        if (password == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "missing password");
            return;
        }
        if (!checkReachability(callback)) {
            return;
        }

        Uci uci = null;
        try {
            uci = getDeviceAccessor().getSelfUci();
        } catch (SecurityException e) {
            callback.onError(CalrinexError.InvalidPermission, e.getMessage());
            return;
        }

        if (uci == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
            return;
        }

        if(!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }

        getApiAccessor().asyncRegister(uci, password, false, callback);
    }


    /**
     * Chooses by LocalDB's registered flag: a fresh install registers, and a later run logs in
     * with the stored device credentials. Reachability is checked by whichever method it calls.
     */
    public static void asyncAutoLogin(final OnLoginCallback callback) {
        if (hasRegistered()) {
            asyncLogin(callback);
        } else {
            asyncRegister(callback);
        }
    }

    /**
     * login with the device id and the locally stored device password
     * 
     * @param callback
     */
    public static void asyncLogin(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // The null argument is the password-change code, which device logins never send.
        getApiAccessor().asyncLogin(Uci.device(getDeviceId()),
                getDevicePassword(), null, callback);
    }

    public static void asyncLoginWithPhoneNumber(final OnLoginCallback callback) {
        // Reads the device accessor straight from the instance, the same object getDeviceAccessor
        // returns.
        asyncLoginWithPhoneNumber(getInstance().device.getDefaultPassword(), callback);
    }

    public static void asyncLoginWithPasswordChaangeCode(String code, final OnLoginCallback callback) {
        asyncLoginWithPasswordChaangeCode(getInstance().device.getDefaultPassword(), code, callback);
    }

    public static void asyncLoginWithPhoneNumber(String password, final OnLoginCallback callback) {
        // Plain phone login is the password-change path with no code.
        asyncLoginWithPasswordChaangeCode(password, null, callback);
    }

  /**
     * login with the verified phone number, or the device's own number
     *
     * @param callback
     */
    public static void asyncLoginWithPasswordChaangeCode(String password, String code, final OnLoginCallback callback) {
        // Password is checked before any network check, so a null password fails even while
        // offline.
        if (password == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "missing password");
            return;
        }
        if (!checkReachability(callback)) {
            return;
        }

        if(!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }

        LocalDB db = new LocalDB(getInstance().context);
        // A verified number stored in LocalDB takes precedence. Only when it is null or empty does
        // the device's own number get used, together with its permission and null checks.
        String pn = db.getVerifiedPhoneNumber();

        Uci uci = null;
        if (pn == null || pn.length() == 0) {
            try {
                uci = getDeviceAccessor().getSelfUci();
            } catch (SecurityException e) {
                callback.onError(CalrinexError.InvalidPermission, e.getMessage());
                return;
            }

            if (uci == null) {
                callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
                return;
            }
        } else {
            uci = Uci.phone(pn);
        }
        getApiAccessor().asyncLogin(uci, password, code, callback);
    }

    // fetch password change code
    public static void asyncFetchPasswordChangeCode(final OnFetchPasswordChangeCodeCallback callback) {
        // Needs the device's own number. Unlike the login paths, it does not require a mobile
        // network.
        if(!checkReachability(callback)) {
            return;
        }

        Uci uci = null;
        try {
            uci = getDeviceAccessor().getSelfUci();
        } catch (SecurityException e) {
            callback.onError(CalrinexError.InvalidPermission, e.getMessage());
            return;
        }

        if (uci == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "no phonenumber");
            return;
        }

        getApiAccessor().asyncFetchChangePasswordCode(uci, callback);
    }

    /**
     * Finds contact and friend Ucis not yet synced and sends only those to the API. For example,
     * with synced {A,B} and contacts {A,C}, C alone is sent. If a bound Facebook session is
     * active, Facebook friends are merged in and synced ones removed again before sending.
     */
    public static void asyncUpdateGraphDiff(OnUpdateGrapheCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }

        Log.d(TAG, "asyncUpdateGraphDiff: start");
        
        // Uses the instance field directly; checkReachability has already gone through
        // getInstance, so it is non-null here.
        SyncedUciDBHelper db = new SyncedUciDBHelper(instance.context);
        Set<Uci> synced = db.findAll();
        
        Log.d(TAG, "asyncUpdateGraphDiff: synced -> " + synced.size());
        
        Set<Uci> found = new HashSet<Uci>();
        
        if (hasBindedPhoneNumber()) {
            Log.d(TAG, "asyncUpdateGraphDiff: getUcisFromContacts start");
            try {
                // Contacts are read only when a phone number is bound. A SecurityException is
                // logged and leaves found empty, so the call continues with the other sources.
                found = getDeviceAccessor().getUcisFromContacts();
            } catch(SecurityException e) {
                Log.e(TAG, "asyncUpdateGraphDiff: no permission");
            }

            Log.d(TAG, "asyncUpdateGraphDiff: getUcisFromContacts found -> " + found.size());
            // Skipped when no contacts were found, since there is nothing to remove.
            if (found.size() > 0) {
                for (Uci u: synced) {
                    found.remove(u);
                }
            }
        } else {
            found = new HashSet<Uci>();
        }
        
        final Set<Uci> fetched = found;
        Log.d(TAG, "asyncUpdateGraphDiff: async start");
        // Facebook fetching is posted to the UI thread and runs later, after db.close below. The
        // synced set has already been loaded into memory by then. The catch covers only the
        // posting call, not the Runnable's body.
        if (hasBindedFacebook() && isFacebookSessionActive()) {
            try {
                getInstance().context.runOnUiThread(new Runnable() {
                    public void run() {
                        asyncUpdateGraphWithFacebook(callback, synced, fetched);
                    }
                });
            } catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                callback.onError(CalrinexError.ServerFailed, e.getMessage());
            }
        } else {
            // With nothing new to send, it reports an empty friend list without calling the API,
            // closing the DB before the early return.
            if (fetched.size() < 1) {
                callback.onSuccess(new ArrayList<Friend>());
                db.close();
                return;
            }
            getApiAccessor().asyncUpdateGraph(fetched, callback);        
        }
        Log.d(TAG, "asyncUpdateGraphDiff: call done");
        db.close();
    }

    /**
     * Skips the reachability and contact steps: found starts empty, so only Facebook friends that
     * are not yet synced reach the API.
     */
    public static void asyncUpdateGraphDiffWithFacebook(OnUpdateGrapheCallback callback) {
        
        SyncedUciDBHelper db = new SyncedUciDBHelper(instance.context);
        Set<Uci> synced = db.findAll();
        db.close();
        
        Set<Uci> found = new HashSet<Uci>();
        
        asyncUpdateGraphWithFacebook(callback, synced, found);
    }

    /**
     * Mutates the caller's found set: it adds every fetched friend, then removes every synced Uci.
     * An empty result reports an empty list instead of calling asyncUpdateGraph.
     */
    private static void asyncUpdateGraphWithFacebook(
            final OnUpdateGrapheCallback callback, final Set<Uci> synced,
            final Set<Uci> found) {
        Log.d(TAG, "asyncUpdateGraphWithFacebook: start");
        getInstance().facebook.ayncFetchFreinds(new OnUpdateUciCallback() {
            
            public void onSuccess(Map<Uci, String> friends) {
                Log.d(TAG, "asyncUpdateGraphWithFacebook: success");
                Set<Uci> fetched = friends.keySet();
                
                for (Uci u: fetched) {
                    found.add(u);
                }

                for (Uci u: synced) {
                    found.remove(u);
                }
                
                if (found.size() < 1) {
                    callback.onSuccess(new ArrayList<Friend>());
                } else {
                    getApiAccessor().asyncUpdateGraph(found, callback);
                }
            }
            
            public void onError(CalrinexError error, String message) {
                callback.onError(error, message);
            }
        });        
    }

    public static void asyncFetchFriends(OnFetchFriendsCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchFriends(callback);
    }

    /**
     * Period names passed to the ranking API to choose the current or previous ranking.
     */
    public static final String RANKING_TYPE_CURRENT = "current";
    public static final String RANKING_TYPE_PREVIOIUS = "previous";

    public static void asyncFetchRankingCurrent(OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchRanking(RANKING_TYPE_CURRENT, callback);
    }

    public static void asyncFetchRankingPrevious(OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchRanking(RANKING_TYPE_PREVIOIUS, callback);
    }

    public static void asyncFetchRankingCurrentWithStage(String stage, OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchRankingPeriodAndStage(RANKING_TYPE_CURRENT, stage, callback);
    }

    public static void asyncFetchRankingPreviousWithStage(String stage, OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchRankingPeriodAndStage(RANKING_TYPE_PREVIOIUS, stage, callback);
    }

    public static void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // Stage rules are enforced here, and on failure the error has already gone to the
        // callback.
        if (!valiidateStage(stage, callback)) {
            return;
        }
        getApiAccessor().asyncFetchRankingStage(stage, callback);
    }

    public static void asyncFetchRankingLastScores(OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // A null stage asks for last scores without a stage.
        getApiAccessor().asyncFetchRankingLastScores(null, callback);
    }

    /**
     * Accepts 1 to 16 characters made only of ASCII letters, digits and '/'. For example,
     * "world1/2" passes, "stage-1" fails the pattern, and "" fails the length check. It reports
     * the failure through the callback and returns false, so callers simply return.
     */
    private static boolean valiidateStage(String stage, CalrinexCallback callback) {
        if (stage == null || stage.length() < 1 || stage.length() > 16) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage name length");
            return false;
        }

        if (!stage.matches("^[0-9a-zA-Z/]+$")) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage");
            return false;
        }
        return true;

    }

    public static void asyncFetchRankingLastScoresWithStage(String stage, OnFetchRankingCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        if (!valiidateStage(stage, callback)) {
            return;
        }
        getApiAccessor().asyncFetchRankingLastScores(stage, callback);
    }

    public static void asyncAddCommentToLastScore(String comment, SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // A null comment is allowed; anything over 20 characters is rejected before the API call.
        if (comment != null && comment.length() > 20) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
            return;
        }

        getApiAccessor().asyncAddCommentToLastScore(null, comment, callback);
    }

    public static void asyncAddCommentToLastScore(String stage, String comment, SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        if (!valiidateStage(stage, callback)) {
            return;
        }
        if (comment != null && comment.length() > 20) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
            return;
        }

        getApiAccessor().asyncAddCommentToLastScore(stage, comment, callback);
    }

    public static void asyncSendScore(int score, String serialized, OnSendScoreCallback callback) {
        // The merge runs before the reachability check, so even offline the best pending score is
        // written to LocalDB before the error callback.
        int newscore = replaceUnsentScore(score, null);

        if (!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncSendScore(newscore, serialized, callback);
    }

    public static void asyncSendScoreWithStage(int score, String stage, String serialized, OnSendScoreCallback callback) {
        // Stage is validated before the unsent-score merge, so an invalid stage never overwrites
        // the stored record.
        if (!valiidateStage(stage, callback)) {
            return;
        }

        int newscore = replaceUnsentScore(score, stage);

        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncSendScoreWithStage(newscore, stage, serialized, callback);
    }

    /**
     * LocalDB keeps one encrypted "score,stage" record, which is decrypted and split on the comma.
     * For example, with stored "120,s1", a new 100 for s1 sends 120, while a new 100 for s2 sends
     * 100 and replaces the record. A first field that is not an integer makes parseInt throw
     * NumberFormatException out of the send methods.
     */
    private static int replaceUnsentScore(int score, String stage) {
        LocalDB db = getLocalDB();
        String unsent = db.getUnSentScore();
        int newscore;
        if (unsent != null && unsent.length() > 0) {
            String[] decs = AESCipher.decrypt("", unsent).split(",");
            String oldStage = null;
            // split returns no elements only when the text is made entirely of commas; that case
            // is logged as corrupt and the new score is used.
            if (decs.length > 0) {
                if (decs.length > 1) {
                    oldStage = decs[1];
                }

                int oldScore = Integer.parseInt(decs[0]);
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
        
        // Overwrites the record with the chosen score and stage every time, encrypted with
        // AESCipher.
        getLocalDB().setUnSentScore(AESCipher.encrypt("", String.valueOf(newscore) + "," + stage));
        
        return newscore;
    }

    public static boolean isLoggedinMember() {
        return getApiAccessor().isLoggedinMember();
    }

    public static String getCalrinexId() {
        return getApiAccessor().getCalrinexId();
    }

    /**
     * These flags come from what LocalDB has persisted, not from the server.
     */
    public static boolean hasRegistered() {
        return getLocalDB().hasRegistered();
    }

    public static boolean hasBindedFacebook() {
        return getLocalDB().hasBindedFacebook();
    }

    public static boolean hasBindedPhoneNumber() {
        return getLocalDB().hasBindedPhoneNumber();
    }

    /**
     * The only state check here that does not throw before initialization.
     */
    public static boolean hasInitialized() {
        return instance != null;
    }

    public static List<Friend> getFriendsCached() {
        return getApiAccessor().getFriendsCached();
    }

    public static List<RankingItem> getRankingCached() {
        return getApiAccessor().getRankingCached();
    }

    public static void asyncFetchRelatedItems(final OnFetchRelatedItemsCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchRelatedItems(callback);
    }

    public static void asyncUpdateDisplayName(String displayName, final SimpleCalrinexCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncUpdateDisplayName(displayName, callback);
    }

    public static void asyncFetchDisplayName(String calrinexId, final OnFetchDisplayNameCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncFetchDisplayName(calrinexId, callback);
    }

    public static void asyncUpdateIcon(Bitmap icon, final SimpleCalrinexCallback callback) {
        // A null icon is rejected before the network is checked.
        if (icon == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty icon");
            return;
        }
        if(!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncUpdateIcon(icon, callback);
    }

    public static void asyncFetchIcon(String calrinexId, final OnFetchImageCallback callback) {
        if (calrinexId == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
            return;
        }
        if(!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncFetchIcon(calrinexId, callback);
    }

    public static void asyncFetchAppBanner(String appId, final OnFetchImageCallback callback) {
    	// Defaults the aspect to "landscape".
    	asyncFetchAppBanner(appId, "landscape", callback);
    }

    public static void asyncFetchAppBanner(String appId, String aspect, final OnFetchImageCallback callback) {
        if (appId == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
            return;
        }
        // The aspect must be exactly "portrait" or "landscape"; any other value, null included,
        // gets the "empty aspect" error.
        if (aspect == null || (!aspect.equals("portrait") && !aspect.equals("landscape"))) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty aspect");
            return;
        }

        if(!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncFetchAppBanner(appId, aspect, callback);
    }

    public static void asyncFetchBanner(String url, final OnFetchImageCallback callback) {
        if (url == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty url");
            return;
        }
        if (!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncFetchBanner(url, callback);
    }

    public static void asyncFetchAllIcons(List<String> calrinexIds, final OnFetchAllIconsCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchAllIcons(calrinexIds, callback);
    }

    public static void asyncSendPresent(String toUserId, String category, String content, String pushNotificationTemplate, final SimpleCalrinexCallback callback) {
        // A category must be 1 to 16 ASCII letters or digits, with no '/' unlike stages. Content
        // may be null or up to 1000 characters, and the template null or up to 100. A template
        // that is too long also reports "invalid content".
        if (category == null || category.length() < 1 || category.length() > 16) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
            return;
        }
        if (!category.matches("^[0-9a-zA-Z]+$")) {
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

        if(!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncSendPresent(toUserId, category, content, pushNotificationTemplate, callback);
    }

    public static void asyncReceievePresent(String presentId, final SimpleCalrinexCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncReceivePresent(presentId, callback);
    }

    public static void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncDeletePresent(presentId, callback);
    }

    public static void asyncRestorePresents(SimpleCalrinexCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncRestorePresents(callback);
    }

    public static void asyncFetchPresents(OnFetchPresentsCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchPresents(callback);
    }

    /**
     * Returns the device clock's current time.
     */
    public static Date getTime() {
        return new Date();
    }

    /**
     * Picks the mock or real implementation by flag, then calls initialize on it with the context
     * before returning it.
     */
    static DeviceAccessor factoryDeviceAccessor(Context context, boolean useMockDevice) {
        DeviceAccessor da;
        if (useMockDevice) {
            da = new MockDeviceAccessor();
        }
        else {
            da = new RealDeviceAccessor();
        }
        da.initialize(context);
        return da;
    }

    /**
     * Whichever implementation the flag selects is initialized with the game key and token before
     * it is returned.
     */
    static APIAccessor factoryAPIAccessor(Context context, String gameKey, String gameToken, boolean useMockApi) {
        APIAccessor ac= new HttpAPIAccessor();
        if (useMockApi) {
            ac = new MockAPIAccessor();
        }
        else {
            ac = new HttpAPIAccessor();
        }
        ac.initialize(context, gameKey, gameToken);
        return ac;
    }

    /**
     * This and the accessors below go through getInstance, so they throw IllegalStateException
     * before initialization.
     */
    static APIAccessor getApiAccessor() {
        return getInstance().api;
    }

    static DeviceAccessor getDeviceAccessor() {
        return getInstance().device;
    }

    static List<Friend> getFriendsFromUcis(Set<Uci> ids) {
        return getDeviceAccessor().getFriendsFromUcis(ids);
    }

    static LocalDB getLocalDB() {
        return getInstance().localDB;
    }

    public boolean shouldLockApi() {
        return shouldLockApi;
    }

    public void setShouldLockApi() {
        shouldLockApi = true;
    }

    public static String getInviteCode() {
        return getApiAccessor().getInviteCode();
    }

    public static void asyncRegisterInviteCode(String code, final SimpleCalrinexCallback callback) {
        if(!checkReachability(callback)) {
            return;
        }

        getApiAccessor().asyncRegisterInviteCode(code, callback);
    }

    public void unlockAPI() {
        shouldLockApi = false;
    }

    /**
     * Scans every network from getAllNetworkInfo, not just the active one. An available mobile
     * network counts even while Wi-Fi is the active connection.
     */
    private static boolean isConnectedWith3G() {
        ConnectivityManager cm = (ConnectivityManager) getInstance().context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        for (NetworkInfo info: infos) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.isAvailable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * No active network reports NetworkFlightMode; an active but unavailable network reports
     * NetworkUnAvailable. Either way it returns false after calling the callback, so callers only
     * need to return. It also throws before initialization because it uses getInstance.
     */
    private static boolean checkReachability(CalrinexCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) getInstance().context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null) {
            callback.onError(CalrinexError.NetworkFlightMode, "");
            return false;
        }

        if (!network.isAvailable()) {
            callback.onError(CalrinexError.NetworkUnAvailable, "");
            return false;
        }

        return true;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Can be called before initialization; the result reaches the Facebook accessor only when
        // an instance exists.
        if (hasInitialized()) {
            getInstance().facebook.onActivityResult(requestCode, resultCode, data);
        }
        Log.d(TAG, "Calrinex.onActivityResult");
    }

    public static void onNewIntent(Intent intent) {
        // Needs no initialization; null extras leave any pending parameters untouched.
        Bundle bundle = intent.getExtras();
        setNotificationParameters(bundle);
        Log.d(TAG, "Calrinex.onNewIntent");
    }

    static void onReceivedNotification(String message, Bundle bundle) {
        Log.d(TAG, "onReceivedNotification:" + message);
        if (Calrinex.hasInitialized()) {

            // Pushes are dropped, apart from logging, when the SDK is not initialized or no
            // callback is set.
            final OnReceiveNotificationCallback callback = getInstance().notificationCallback;
            if (callback != null) {
                setNotificationParameters(bundle);
                // The map is captured before posting because the static field can be replaced or
                // cleared by getNotificationParameters before the Runnable runs on the UI thread.
                final Map<String, String> parameters = notificationParameters;
                getInstance().context.runOnUiThread(new Runnable() {
                    
                    public void run() {
                        callback.onReceive(message, parameters);
                    }
                });
            }
        }
    }

    public static void onDestroy() {
        // Nulls the references held by the instance, then clears instance so initialize may be
        // called again. Pending notification parameters are static and remain.
        if (instance != null) {
            Calrinex p = Calrinex.getInstance();
            
            p.api = null;
            p.device = null;
            p.context = null;
            p.facebook = null;
            p.localDB = null;
        }
        instance = null;
    }

    public static void setOnReceivedNotificationCallback(OnReceiveNotificationCallback callback) {
        // Replaces any previous callback; passing null turns delivery off.
        getInstance().notificationCallback = callback;
    }

    static void setNotificationParameters(Bundle bundle) {
        if (bundle == null) {
            Log.d(TAG, "empty bundle");
            return;
        }
        Log.d(TAG, "bundle category:" + bundle.getString("category"));
        
        // A missing "notification" flag reads as false. In that case the map is still replaced,
        // but with an empty one.
        boolean notification = bundle.getBoolean("notification");
        
        // Each non-null bundle discards the previous pending parameters, even ones no caller has
        // read yet.
        notificationParameters = new HashMap<String, String>();
        // Only the five listed string extras are copied, and each only when present.
        if (notification) {
            String category = bundle.getString("category");
            if (category != null) {
                notificationParameters.put("category", category);
            }

            String userId = bundle.getString("userId");
            if (userId != null) {
                notificationParameters.put("userId", userId);
            }

            String stage = bundle.getString("stage");
            if (stage != null) {
                notificationParameters.put("stage", stage);
            }

            String present = bundle.getString("present");
            if (present != null) {
                notificationParameters.put("present", present);
            }

            String message = bundle.getString("message");
            if (message != null) {
                notificationParameters.put("message", message);
            }
        }
    }

    /**
     * get parameter for onReceiveNotification method temp data will be removed
     * after this invoking
     * 
     * @return parameters
     */
    public static Map<String, String> getNotificationParameters() {
        // Read-once: when nothing is pending it returns a new empty map, otherwise it returns the
        // stored map and clears the field, so a second call gets an empty map.
        if (notificationParameters == null) {
            Log.d(TAG, "empty parameters");
            return new HashMap<String, String>();
        } else {
            Map<String, String> ret =  notificationParameters;
            Log.d(TAG, ret.toString());
            notificationParameters = null;
            return ret;
        }
    }

    /**
     * register an alarm with a message
     * 
     * @param message
     * @param dispatchAt
     *            alarm time
     */
    public static void addAlarm(String message, Date dispatchAt) {
        // Delegates scheduling to AlarmReciever with the instance context.
        AlarmReciever.addAlarmWithMessage(getInstance().context, dispatchAt, message);
    }

    /**
     * cancel the default alarm
     */
    public static void clearAlarm() {
        // PendingIntent matching ignores extras, so this cancels the broadcast for AlarmReciever
        // with action "alarm" and request code 0, whatever alarmType it carried.
        AlarmManager am = (AlarmManager) getInstance().context.getSystemService(Activity.ALARM_SERVICE);
        Intent intent = new Intent(Calrinex.getInstance().context,
                AlarmReciever.class);
        intent.setAction("alarm");
        intent.putExtra("alarmType",
                "default");
        PendingIntent sender = PendingIntent.getBroadcast(getInstance().context,
                0, intent, 0);
        am.cancel(sender);
    }

    public static void activateFacebookSession(OnFacebookLoginCallback callback) {
        // Starts the Facebook login flow and reports to the given callback.
        getInstance().facebook.login(callback);
    }

    public static boolean isFacebookSessionActive() {
        return getInstance().facebook.isFacebookSessionActive();
    }

    public static String getIconCacheFilePath(String id) {
        return getApiAccessor().getIconCacheFilePath(id);
    }

    static String getDeviceId() {
        // Generated as a random UUID on first use and stored in LocalDB; later calls return the
        // stored value.
        String deviceId = getLocalDB().getDeviceId();
        if (deviceId != null) {
            return deviceId;
        }

        deviceId = UUID.randomUUID().toString();
        getLocalDB().setDeviceId(deviceId);

        return deviceId;
    }

    static String getDevicePassword() {
        // Generated on first use from a SecureRandom int in decimal text, possibly negative,
        // passed through Hash.encode, and stored so every later login reuses it.
        String password = getLocalDB().getDevicePassword();
        if (password != null) {
            return password;
        }

        Random r = new SecureRandom();
        password = Hash.encode(""+r.nextInt());
        getLocalDB().setDevicePassword(password);

        return password;
    }

    /**
     * These helpers read from the Facebook accessor and require initialization.
     */
    static String getFacebookSelfId() {
        return getInstance().facebook.getSelfId();
    }

    static String getFacebookFriendName(Uci u) {
        return getInstance().facebook.getFriendName(u);
    }

    static String getFacebookFriendPictureUrl(Uci u) {
        return getInstance().facebook.getPictureUrl(u);
    }

    /**
     * Returns the host Activity, or throws before initialization.
     */
    static Context getCurrentContext() {
        return getInstance().context;
    }
}
