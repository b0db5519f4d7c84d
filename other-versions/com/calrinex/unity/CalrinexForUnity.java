/*
 * Connects a Unity game on Android to the Calrinex SDK. Unity calls the static methods here to
 * start SDK requests, and each request's callback answers by sending one string through callUnity;
 * failures go through toast, which turns each CalrinexError into an "ALERT/..." or
 * "ERROR_<method>/..." string. Data that Unity needs (friends, rankings, icons, banners, related
 * items, presents) is cached in static fields by the success callbacks, and Unity reads it with
 * the matching get or check method after the message arrives. initialize must run first, because
 * it stores the Activity and creates the ScoreManager that later calls depend on. Successful
 * logins and registrations go on to a friend-graph update, sometimes after activating a Facebook
 * session first.
 */
package com.calrinex.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the caches below are shared by all callers and last as long as the
 * class stays loaded.
 */
public class CalrinexForUnity {
	
	/**
	 * Set only by initialize; copyText uses it for the UI thread and the clipboard service, so
	 * copyText depends on initialize having run.
	 */
	private static Activity context;

	/**
	 * Order matters here: the context and ScoreManager are set before anything else so later calls
	 * can rely on them, then the SDK is initialized with both flags false, notification settings
	 * and a listener are registered, and an already logged-in member is reported to Unity as
	 * "asyncLogin" without a new network login.
	 */
	public static void initialize(final Activity _context, String gameId, String gameToken) {
		Log.d("Calrinex", "calrinex intialize start: " + _context.getClass().getName());
		context = _context;
		// startPlay throws "call initialize" when this assignment has not happened.
		scoreManager = new ScoreManager();
		
		Calrinex.initialize(context, gameId, gameToken, false, false);
		
		String name = _context.getPackageName();
	    getResourseIdByName(name, "string", "app_name");
	    // The result is 0 when the R class, the drawable class or the field can't be found, and 0
	    // is still passed to setNotificationSettings.
	    int drawableId = getResourseIdByName(name, "drawable", "app_icon");
		// The running Activity's class is handed to the SDK together with the icon id.
		Class cls = _context.getClass();
	    _context.getResources();
		Calrinex.setNotificationSettings(cls, "チャリ走DX", drawableId);
		
		Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback() {

			@Override
			public void onReceive(String message, Map<String, String> params) {
		    	// Only the event name reaches Unity; the received message text and params are not
		    	// put into the string.
		    	callUnity("receiveNotification");
			}
		});
		
		// Same branching as asyncLogin's success: if Facebook is bound but its session is
		// inactive, activation runs first and its own success triggers asyncUpdateGraphDiff;
		// otherwise the update runs directly, so either path refreshes the graph once.
		if (isLoggedinMember()) {
			callUnity("asyncLogin");
			if (hasBindedFacebook() && isFacebookSessionActive() == false) {
				activateFacebookSession();
			} else {
				asyncUpdateGraphDiff();
			}
		}
	}
	
	// Looks up a resource id by reflection on the app's R class; 0 if not found.
	private static int getResourseIdByName(String packageName, String className, String name) {
	    // A one-element array holds the result, so every catch branch falls through to the single
	    // return with the default 0.
	    int diffs[] = {0};
	    try {
	        Class r = Class.forName(packageName + ".R");

	        Class[] classes = r.getClasses();
	        Class desireClass = null;

	        for (int i = 0; i < classes.length; ++i) {
	            // Nested R classes have names like "pkg.R$drawable"; splitting on '$' and taking
	            // the second part gives "drawable", which is compared with className.
	            if (classes[i] != null 
	            		&& classes[i].getName().split("\\$")[1].equals(className)) {
	                desireClass = classes[i];
	                break;
	            }
	        }
	        
	        if (desireClass != null) {
                // The field is static, so the object passed to getInt is ignored and the value is
                // read from the class itself.
                diffs[0] = desireClass.getField(name).getInt(desireClass);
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
	    return diffs[0];
	}

	/**
	 * The text is parsed as year/month/day hour:minute:second in the device's default time zone;
	 * SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year instead of
	 * failing. On a ParseException the error is logged and no alarm is added.
	 */
	public static void setLocalNotification(String message, String dateString) {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			Date date = df.parse(dateString);
			Calrinex.addAlarm(message, date);
		} catch (ParseException e) {
			Log.e("Calrinex", e.getMessage(), e);
		}
	}
	
	public static void clearLocalNotification() {
		Calrinex.clearAlarm();
	}

	public static String getMyCalrinexId() {
		return Calrinex.getCalrinexId();
	}

	/**
	 * Success sends only "asyncVerifyPhoneNumber"; every error goes through toast.
	 */
	public static void asyncVerifyPhoneNumber(final String phoneNumber) {
		Calrinex.asyncVerifyPhoneNumber(phoneNumber, new SimpleCalrinexCallback() {

			@Override
			public void onSuccess() {
				callUnity("asyncVerifyPhoneNumber");
			}

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncVerifyPhoneNumber", _error, _message);
			}
		});
	}
	
	/**
	 * Success sends the message and then refreshes the friend graph; every error goes through
	 * toast.
	 */
	public static void asyncRegisterPhoneNumberWithSecret(String secret) {
		Calrinex.asyncRegisterPhoneNumberWithSecret(secret, new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncRegisterPhoneNumberWithSecret");
				asyncUpdateGraphDiff();
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncRegisterPhoneNumberWithSecret", _error, _message);
			}
		});
	}
	
	/**
	 * Success sends the same string as the non-safe variant, so one Unity handler covers both.
	 * AlreadyRegistered, AuthFailed and PhoneNumberLoginWithout3G get their own "Register/..."
	 * strings, and any other error falls back to toast.
	 */
	public static void asyncRegisterPhoneNumberSafeWithSecret(String secret) {
		Calrinex.asyncRegisterPhoneNumberSafeWithSecret(secret, new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncRegisterPhoneNumberWithSecret");
				asyncUpdateGraphDiff();
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				// These strings are sent to Unity exactly as written, spelling included, so any
				// edit changes what the receiver matches on.
				if (_error.equals(CalrinexError.AlreadyRegistered)) {
					callUnity("Register/AlreadyRegisterd");
				} else if (_error.equals(CalrinexError.AuthFailed)) {
					callUnity("Register/AuthFailed");
				} else if (_error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
					callUnity("Register/PhoneNumberLoginWithout3G");
				}else {
					toast("asyncRegisterPhoneNumberSafeWithSecret", _error, _message);
				}
			}
		});
	}
	
	/**
	 * Plain registration: the success string is "asyncRegister", followed by a graph update; every
	 * error goes through toast.
	 */
	public static void asyncRegister() {
		OnLoginCallback loginCallback = new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncRegister");
				asyncUpdateGraphDiff();
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncRegister", _error, _message);
			}
		};

		Calrinex.asyncRegister(loginCallback);
	}
	
	/**
	 * Same success path as asyncRegister, but it uses the SDK's phone-number safe registration,
	 * and three errors get dedicated "Register/..." strings before the toast fallback.
	 */
	public static void asyncRegisterSafe() {
		OnLoginCallback loginCallback = new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncRegister");
				asyncUpdateGraphDiff();
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.AlreadyRegistered)) {
					callUnity("Register/AlreadyRegisterd");
				} else if (_error.equals(CalrinexError.AuthFailed)) {
					callUnity("Register/AuthFailed");
				} else if (_error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
					callUnity("Register/PhoneNumberLoginWithout3G");
				}else {
					toast("asyncRegisterSafe", _error, _message);
				}
			}
		};
		Calrinex.asyncRegisterWithPhoneNumberSafe(loginCallback);
	}

	/**
	 * Success sends "asyncLogin", then either activates a bound but inactive Facebook session or
	 * updates the graph directly. NotRegistered, AuthFailed and PhoneNumberLoginWithout3G map to
	 * "Login/..." strings; other errors go to toast.
	 */
	public static void asyncLogin() {

		OnLoginCallback loginCallback = new OnLoginCallback() {

			@Override
			public void onSuccess(String _calrinexId) {
				callUnity("asyncLogin");
				if (hasBindedFacebook() && isFacebookSessionActive() == false) {
					activateFacebookSession();
				} else {
					asyncUpdateGraphDiff();
				}
			}

			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.NotRegistered)) {
					callUnity("Login/NotRegistered");
				} else if (_error.equals(CalrinexError.AuthFailed)) {
					callUnity("Login/AuthFailed");
				} else if (_error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
					callUnity("Login/PhoneNumberLoginWithout3G");
				}else {
					toast("asyncLogin", _error, _message);
				}
			}
		};

		Calrinex.asyncLogin(loginCallback);
	}
	
	/**
	 * Unity gets the code only inside the message string; for example, a key of ABC produces
	 * "asyncFetchPasswordChangeCode_ABC", and the receiver has to take the part after the prefix.
	 */
	public static void asyncFetchPasswordChangeCode() {
		Calrinex.asyncFetchPasswordChangeCode(new OnFetchPasswordChangeCodeCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchPasswordChangeCode", error, message);
			}

			@Override
			public void onSuccess(String key) {
				callUnity("asyncFetchPasswordChangeCode_" + key);
			}
		});
	}
	
	/**
	 * Unlike asyncLogin, success always updates the graph directly and never checks the Facebook
	 * session; the error mapping matches asyncLogin.
	 */
	public static void asyncLoginWithPasswordChaangeCode(String password) {

		OnLoginCallback loginCallback = new OnLoginCallback() {

			@Override
			public void onSuccess(String _calrinexId) {
				callUnity("asyncLogin");
				asyncUpdateGraphDiff();
			}

			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.NotRegistered)) {
					callUnity("Login/NotRegistered");
				} else if (_error.equals(CalrinexError.AuthFailed)) {
					callUnity("Login/AuthFailed");
				} else if (_error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
					callUnity("Login/PhoneNumberLoginWithout3G");
				}else {
					toast("asyncLoginWithPasswordChangeCode", _error, _message);
				}
			}
		};

		Calrinex.asyncLoginWithPasswordChaangeCode(password, loginCallback);
	}

	/**
	 * Success only notifies Unity and does not update the graph; AlreadyRegistered and
	 * PhoneNumberLoginWithout3G get "BindWithPhone/..." strings.
	 */
	public static void asyncBindPhoneNumber() {
		
		Calrinex.asyncBindPhoneNumber(new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncBindPhoneNumber");
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.AlreadyRegistered)) {
					callUnity("BindWithPhone/AlreadyRegisterd");
				} else if (_error.equals(CalrinexError.PhoneNumberLoginWithout3G)) {
					callUnity("BindWithPhone/PhoneNumberLoginWithout3G");
				} else {
					toast("asyncBindPhoneNumber", _error, _message);					
				}
			}
		});
	}

	public static void asyncUnbindPhoneNumber() {
		Calrinex.asyncUnbindPhoneNumber(new SimpleCalrinexCallback() {

			@Override
			public void onSuccess() {
				callUnity("asyncUnbindPhoneNumber");
			}

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncUnbindPhoneNumber", _error, _message);
			}
		});
	}

	/**
	 * Success reuses the "asyncRegister" string, then runs the Facebook variant of the graph
	 * update; only AlreadyRegistered gets its own string.
	 */
	public static void asyncRegisterWithFacebook() {

		OnLoginCallback loginCallback = new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncRegister");
				asyncUpdateGraphDiffWithFacebook();
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.AlreadyRegistered)) {
					callUnity("RegisterFacebook/AlreadyRegisterd");
				} else {
					toast("asyncRegisterWithFacebook", _error, _message);
				}
			}
		};

		Calrinex.asyncRegisterWithFacebook(loginCallback);
	}
	
	/**
	 * Success reuses the "asyncLogin" string and runs the Facebook graph update; NotRegistered and
	 * AuthFailed get "Login/..." strings.
	 */
	public static void asyncLoginWithFacebook() {

		OnLoginCallback loginCallback = new OnLoginCallback() {

			@Override
			public void onSuccess(String _calrinexId) {
				callUnity("asyncLogin");
				asyncUpdateGraphDiffWithFacebook();
			}

			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.NotRegistered)) {
					callUnity("Login/NotRegistered");
				} else if (_error.equals(CalrinexError.AuthFailed)) {
					callUnity("Login/AuthFailed");
				} else {
					toast("asyncLoginWithFacebook", _error, _message);
				}
			}
		};

		Calrinex.asyncLoginWithFacebook(loginCallback);
	}

	/**
	 * Binding success sends only the message; AlreadyRegistered becomes
	 * "BindWithFacebook/AlreadyRegisterd" and anything else goes to toast.
	 */
	public static void asyncBindFacebookAccount() {
		Calrinex.asyncBindFacebookAccount(new OnLoginCallback() {
			
			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncBindFacebookAccount");
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				if (_error.equals(CalrinexError.AlreadyRegistered)) {
					callUnity("BindWithFacebook/AlreadyRegisterd");
				} else {
					toast("asyncBindFacebookAccount", _error, _message);
				}
			}
		});
	}
	
	public static void asyncUnbindFacebookAccount() {
		Calrinex.asyncUnbindFacebookAccount(new SimpleCalrinexCallback() {
			
			@Override
			public void onSuccess() {
				callUnity("asyncUnbindFacebookAccount");
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncUnbindFacebookAccount", _error, _message);
			}
		});
	}
	
	/**
	 * The second step of the login chain used by initialize and asyncLogin: success notifies Unity
	 * and then refreshes the friend graph.
	 */
	public static void activateFacebookSession() {
		Calrinex.activateFacebookSession(new OnFacebookLoginCallback() {
			
			@Override
			public void onSuccess(String name, String calrinexId) {
				callUnity("activateFacebookSession");
				asyncUpdateGraphDiff();
			}
			
			@Override
			public void onError(CalrinexError _error, String message) {
				toast("activateFacebookSession", _error, message);
			}
		});
	}
	
	public static boolean isFacebookSessionActive() {
		return Calrinex.isFacebookSessionActive();
	}

	public static String getInviteCode() {
		return Calrinex.getInviteCode();
	}
	
	public static void asyncRegisterInviteCode(String invitecode) {
		Calrinex.asyncRegisterInviteCode(invitecode, new SimpleCalrinexCallback() {
			
			@Override
			public void onSuccess() {
				callUnity("asyncRegisterInviteCode");
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncRegisterInviteCode", _error, _message);
			}
		});
	}

	public static boolean isLoggedinMember() {
		return Calrinex.isLoggedinMember();
	}
	
	public static boolean hasRegistered() {
		return Calrinex.hasRegistered();
	}
	
	public static boolean hasInitialized() {
		return Calrinex.hasInitialized();
	}

	public static boolean hasBindedFacebook() {
		return Calrinex.hasBindedFacebook();
	}

	public static boolean hasBindedPhoneNumber() {
		return Calrinex.hasBindedPhoneNumber();
	}
	
	/**
	 * The friend list handed to the callback is not stored; only asyncFetchFriends fills the
	 * friends cache.
	 */
	public static void asyncUpdateGraphDiff() {
		Calrinex.asyncUpdateGraphDiff(new OnUpdateGrapheCallback() {
			
			@Override
			public void onSuccess(List<Friend> _friendSet) {
				callUnity("asyncUpdateGraphDiff");
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncUpdateGraphDiff", _error, _message);
			}
		});
	}
	
	/**
	 * Success and error use the same strings as asyncUpdateGraphDiff, so Unity cannot tell from
	 * the message which of the two ran.
	 */
	public static void asyncUpdateGraphDiffWithFacebook() {
		Calrinex.asyncUpdateGraphDiffWithFacebook(new OnUpdateGrapheCallback() {
			
			@Override
			public void onSuccess(List<Friend> _friendSet) {
				callUnity("asyncUpdateGraphDiff");
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncUpdateGraphDiff", _error, _message);
			}
		});
	}

	/**
	 * Replaced in full by each successful asyncFetchFriends; it keeps its earlier contents when a
	 * fetch fails.
	 */
	private static ArrayList<Friend> friends = new ArrayList<Friend>();

	public static boolean checkFriendsListEmpty(){
		return friends.isEmpty();
	}
	
	/**
	 * Returns a copy, so changes made by the caller don't reach the cache and a later fetch
	 * doesn't change a list already handed out.
	 */
	public static ArrayList<Friend> getFriendsList(){
		return new ArrayList<Friend>(friends);
	}
	
	public static void asyncFetchFriends() {
		Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchFriends", _error, _message);
			}

			@Override
			public void onSuccess(List<Friend> _friendSet) {
				// Clearing and refilling keeps the same list object; on error this code is never
				// reached and the old friends stay.
				friends.clear();
				friends.addAll(_friendSet);
				callUnity("asyncFetchFriends");
			}
		});
	}
	
	/**
	 * Keys are "<stage>_Current", "<stage>_Previous", or the bare stage for
	 * asyncFetchRankingStage. For stage "s1" these are "s1_Current", "s1_Previous" and "s1", so a
	 * bare stage named "s1_Current" would share a slot with s1's current ranking.
	 */
	private static HashMap<String, List<RankingItem>> rankigns = new HashMap<String, List<RankingItem>>();
	
	public static List<RankingItem> getRankingCurrentWithStage(String stage) {
		return getRankingStage(stage + "_Current");
	}

	public static void asyncFetchRankingCurrentWithStage(final String stage) {
		Calrinex.asyncFetchRankingCurrentWithStage(stage, new OnFetchRankingCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchRankingCurrentWithStage_" + stage, _error, _message);
			}

			@Override
			public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
				rankigns.put(stage + "_Current", rankingItems);
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String date = df.format(fetchedAt);
				// The message carries the fetch time, for example
				// "asyncFetchRankingCurrentWithStage_s1_" followed by the formatted date, which
				// contains slashes, a space and colons.
				callUnity("asyncFetchRankingCurrentWithStage_" + stage + "_" + date);
			}
		});
	}

	public static List<RankingItem> getRankingPreviousWithStage(String stage) {
		return getRankingStage(stage + "_Previous");
	}

	public static void asyncFetchRankingPreviousWithStage(final String stage) {
		Calrinex.asyncFetchRankingPreviousWithStage(stage, new OnFetchRankingCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchRankingPreviousWithStage_" + stage, _error, _message);
			}

			@Override
			public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
				rankigns.put(stage + "_Previous", rankingItems);
				// Unlike the current-ranking fetch, this message has no timestamp.
				callUnity("asyncFetchRankingPreviousWithStage_" + stage);
			}
		});
	}

	public static Map<String, String> getNotificationParameters() {
		return Calrinex.getNotificationParameters();
	}
	
	/**
	 * Never returns null: an unknown key gives a new empty list, and a known key gives the cached
	 * list itself rather than a copy.
	 */
	public static List<RankingItem> getRankingStage(String _stage) {
		List<RankingItem> rankingItems = rankigns.get(_stage);
		if (rankingItems != null) {
			return rankingItems;
		}

		return new ArrayList<RankingItem>();
	}

	public static void asyncFetchRankingStage(final String stage) {
		Calrinex.asyncFetchRankingStage(stage, new OnFetchRankingCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchRankingStage_" + stage, _error, _message);
			}

			@Override
			public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
				rankigns.put(stage, rankingItems);
				callUnity("asyncFetchRankingStage_" + stage);
			}
		});
	}

	/**
	 * Success writes to the same "<stage>_Current" slot as asyncFetchRankingCurrentWithStage, so
	 * getRankingCurrentWithStage then returns the ranking sent back after the score was submitted.
	 */
	public static void asyncSendScoreWithStage(int score, final String stage, String option) {
		Calrinex.asyncSendScoreWithStage(score, stage, option,
				new OnSendScoreCallback() {

					@Override
					public void onError(CalrinexError _error, String _message) {
						toast("asyncSendScoreWithStage_" + stage, _error, _message);
					}

					@Override
					public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
						rankigns.put(stage + "_Current", rankingItems);
			
						rankigns.put(stage + "_Current", rankingItems);
						DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						String date = df.format(fetchedAt);
						callUnity("asyncSendScoreWithStage_" + stage + "_" + date);
					}
				});
	}

	/**
	 * Bitmaps are cached by Calrinex id; iconsLoading holds the ids that asyncFetchIcon has marked
	 * as requested.
	 */
	private static HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

	private static List<String> iconsLoading = new ArrayList<String>();

	/**
	 * Encodes the cached bitmap as PNG bytes for Unity; it expects an icon to be cached for the
	 * id, and checkIcon reports whether one is. The quality value has no effect on PNG output.
	 */
	public static byte[] getIcon(String calrinexId) {
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap icon = icons.get(calrinexId);
		icon.compress(Bitmap.CompressFormat.PNG, 100, os);
		
		return os.toByteArray();
	}

	public static boolean checkIcon(String calrinexId) {
		Bitmap icon = icons.get(calrinexId);
		if(icon != null){
			return true;
		}
		return false;
	}

	/**
	 * Skips the in-flight check. On error the id is removed from iconsLoading so a later
	 * asyncFetchIcon can retry; on success the bitmap is stored under the requested id, not under
	 * the callback's key.
	 */
	public static void asyncFetchIconForcibly(final String calrinexId) {
		Calrinex.asyncFetchIcon(calrinexId, new OnFetchImageCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				iconsLoading.remove(calrinexId);
				toast("asyncFetchIcon_" + calrinexId, _error, _message);
			}

			@Override
			public void onSuccess(String key, Bitmap icon) {
				icons.put(calrinexId, icon);
				callUnity("asyncFetchIcon_" + calrinexId);
			}
		});
	}

	/**
	 * A second call for an id that is already in iconsLoading returns with no request and no
	 * message. Ids leave the list only on error, or through asyncUpdateIcon for the player's own
	 * id, so after a success further calls for that id return at once and only
	 * asyncFetchIconForcibly fetches again.
	 */
	public static void asyncFetchIcon(String calrinexId) {
		
		// すでに取得リクエスト中かチェック
		if (iconsLoading.contains(calrinexId)) {
			return;
		}

		iconsLoading.add(calrinexId);
		asyncFetchIconForcibly(calrinexId);
	}

	/**
	 * Merges the batch into the cache, overwriting bitmaps with the same id; iconsLoading is not
	 * changed.
	 */
	public static void asyncFetchAllIcons(List<String> calrinexIds) {
		
		Calrinex.asyncFetchAllIcons(calrinexIds, new OnFetchAllIconsCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchAllIcons", _error, _message);
			}

			@Override
			public void onSuccess(Map<String, Bitmap> fetchedIcons) {
				icons.putAll(fetchedIcons);
				callUnity("asyncFetchAllIcons");
			}
		});
	}

	/**
	 * The message carries the display name itself, not the id, and the name is not cached.
	 */
	public static void asyncFetchDisplayName(final String calrinexId) {
		Calrinex.asyncFetchDisplayName(calrinexId, new OnFetchDisplayNameCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchDisplayName_" + calrinexId, _error, _message);
			}

			@Override
			public void onSuccess(String key, String displayName) {
				// For example, a display name of "Ann" produces "asyncFetchDisplayName_Ann".
				callUnity("asyncFetchDisplayName_" + displayName);
			}
		});
	}

	public static void asyncUpdateDisplayName(String displayName) {
		Calrinex.asyncUpdateDisplayName(displayName, new SimpleCalrinexCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncUpdateDisplayName", _error, _message);
			}

			@Override
			public void onSuccess() {
				callUnity("asyncUpdateDisplayName");
			}
		});
	}

	/**
	 * Decodes the raw bytes with default options; BitmapFactory returns null for bytes it cannot
	 * decode, and that result is passed on to the SDK as it is.
	 */
	public static void asyncUpdateIcon(byte[] rawdata) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		Bitmap icon = BitmapFactory.decodeByteArray(rawdata, 0, rawdata.length,options);

		Calrinex.asyncUpdateIcon(icon, new SimpleCalrinexCallback() {

			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncUpdateIcon", _error, _message);
			}

			@Override
			public void onSuccess() {
				String selfCalrinexId = getMyCalrinexId();
				// Removing the player's own id lets the next asyncFetchIcon send a new request and
				// pick up the new icon; until then the old bitmap stays in icons.
				iconsLoading.remove(selfCalrinexId);
				callUnity("asyncUpdateIcon");
			}
		});
	}
	
	
	/**
	 * Null until the first successful asyncFetchRelatedItems; after that it is replaced by the
	 * callback's list object.
	 */
	private static List<RelatedItem> relatedItem;

	public static boolean checkRelatedItemListEmpty() {
		if(relatedItem == null){
			return true;
		}
		return relatedItem.isEmpty();
	}
	
	/**
	 * Returns the cached list as is, which can be null before any successful fetch.
	 */
	public static List<RelatedItem> getRelatedItem() {
		return relatedItem;
	}
	
	public static void asyncFetchRelatedItems() {
		Calrinex.asyncFetchRelatedItems(new OnFetchRelatedItemsCallback() {
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchRelatedItems", _error, _message);
			}
			
			@Override
			public void onSuccess(List<RelatedItem> relatedItems) {
				CalrinexForUnity.relatedItem = relatedItems;
				callUnity("asyncFetchRelatedItems");
			}
		});
	}
	
	/**
	 * Casts the item at index num to RelatedApp and counts a null friends list as 0.
	 */
	public static int getRelatedItemFriendsSize(int num) {
		RelatedApp relatedApp = (RelatedApp) relatedItem.get(num);
		if (relatedApp.getFriends() == null) {
			return 0;
		}
		return relatedApp.getFriends().size();
	}
	
	
	
	/**
	 * Keyed by the urlName the caller passed to asyncFetchBanner.
	 */
	private static HashMap<String, Bitmap> banners = new HashMap<String, Bitmap>();
	
	public static byte[] getBanner(String urlName) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bitmap = banners.get(urlName);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		
		return os.toByteArray();
	}

	public static boolean checkBanner(String urlName) {
		Bitmap bitmap = banners.get(urlName);
		if(bitmap != null){
			return true;
		}
		return false;
	}
	
	public static void asyncFetchBanner(final String urlName) {
		Calrinex.asyncFetchBanner(urlName, new OnFetchImageCallback() {
			
			@Override
			public void onSuccess(String _urlName, Bitmap _banner) {
				// Stored under the requested urlName rather than the callback's _urlName, so
				// checkBanner and getBanner must use the same string as the request.
				banners.put(urlName, _banner);
				callUnity("asyncFetchBanner_" + urlName);
			}
			
			@Override
			public void onError(CalrinexError _error, String _message) {
				toast("asyncFetchBanner", _error, _message);
			}
		});
	}

	/**
	 * The category and recipient are part of both the success and error strings; for example,
	 * category "gift" and id "u1" give "asyncSendPresent_gift_u1".
	 */
	public static void asyncSendPresent(final String toCalrinexId, final String category, String content,
			String pushNotificationTemplate) {
		
		Calrinex.asyncSendPresent(toCalrinexId, category, content, pushNotificationTemplate,
				new SimpleCalrinexCallback() {

					@Override
					public void onSuccess() {
						callUnity("asyncSendPresent_" + category + "_" + toCalrinexId);
					}

					@Override
					public void onError(CalrinexError err, String msg) {
						toast("asyncSendPresent_" + category + "_" + toCalrinexId, err, msg);
					}
				});
	}

	/**
	 * Replaced by the callback's list object on each successful fetch; the null checks below cover
	 * a null list coming back from the SDK.
	 */
	private static List<Present> presents = new ArrayList<Present>();
	
	public static void asyncFetchPresents() {
		Calrinex.asyncFetchPresents(new OnFetchPresentsCallback() {
			
			@Override
			public void onSuccess(List<Present> mPresetns) {
				presents = mPresetns;
				callUnity("asyncFetchPresents");
			}
			
			@Override
			public void onError(CalrinexError err, String msg) {
				toast("asyncFetchPresents", err, msg);
			}
		});
	}
	
	public static boolean checkPresentListEmtpy() {
		if(presents == null){
			return true;
		}
		return presents.isEmpty();
	}
	
	/**
	 * Never returns null; when presents is null a new empty list is returned instead.
	 */
	public static List<Present> getPresentList(){
		if(presents == null){
			return new ArrayList<Present>();
		}
		return presents;
	}
	
	/**
	 * The presents cache is not refreshed here, so a received present stays in getPresentList
	 * until asyncFetchPresents runs again.
	 */
	public static void asyncReceivePresent(final String presentId) {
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
	 * Set by the latest startPlay; each call replaces it, so getScore and setScore always work on
	 * the newest play session.
	 */
	private static PlaySessionToken token;
	
	public static void startPlay() {
		if (scoreManager == null) {
			throw new RuntimeException("call initialize");
		}
		token = scoreManager.startPlay();
	}

	/**
	 * The required order is initialize, then startPlay, then getScore or setScore. A non-null
	 * token can only come from scoreManager, so the scoreManager is also set here.
	 */
	public static int getScore() {
		if (token == null) {
			throw new RuntimeException("call startPlay");
		}
		return scoreManager.getTempScore(token);
	}

	public static void setScore(int num) {
		if (token == null) {
			throw new RuntimeException("call startPlay");
		}
		scoreManager.putTempScore(token, num);
	}
	
	/**
	 * Created by initialize; startPlay checks it before use.
	 */
	private static ScoreManager scoreManager;
	
	/**
	 * Every result goes to the Unity GameObject "CalrinexController", method
	 * "RecieveCalrinexMessage", as one string; these strings are the whole protocol between the
	 * two sides.
	 */
	private static void callUnity(String message) {
		UnityPlayer.UnitySendMessage("CalrinexController", "RecieveCalrinexMessage", message);
	}
	
	/**
	 * Shows nothing itself; it only builds the error string for Unity. AccountBanned,
	 * PhoneNumberLoginWithout3G, ServerFailed and ServerTooBusy send fixed ALERT strings, the two
	 * network errors append the method name, Maintenance appends the server message, and all other
	 * cases send "ERROR_<method>/CalrinexError" followed by _error.toString().
	 */
	private static void toast(final String methodName, CalrinexError _error, final String _message) {
		
		// Debug logging only; it does not change which branch is taken.
		Log.d("Calrinex", "3G -> " + (_error == CalrinexError.PhoneNumberLoginWithout3G));
		if (_error == CalrinexError.AccountBanned) {
			callUnity("ALERT/AccountBanned");
		} else if (_error == CalrinexError.AlreadyRegistered
				|| _error == CalrinexError.AlreadyInvited) {
			callUnity("ERROR_" + methodName + "/CalrinexError" + _error.toString());
		} else if (_error == CalrinexError.PhoneNumberLoginWithout3G) {
			callUnity("ALERT/PhoneNumberLoginWithout3G");
		} else if (_error == CalrinexError.AuthFailed
				|| _error == CalrinexError.InvalidAPIParameter
				|| _error == CalrinexError.InvalidGameToken) {
			// For example, asyncFetchFriends failing with AuthFailed gives
			// "ERROR_asyncFetchFriends/CalrinexError" followed by the error's text.
			callUnity("ERROR_" + methodName + "/CalrinexError" + _error.toString());
		} else if (_error == CalrinexError.Maintenance) {
			callUnity("ALERT/Maintenance_" + _message);
		} else if (_error == CalrinexError.NetworkFlightMode) {
			callUnity("ALERT/NetworkFlightMode_" + methodName);
		} else if (_error == CalrinexError.NetworkUnAvailable) {
			callUnity("ALERT/NetworkUnAvailable_" + methodName);
		} else if (_error == CalrinexError.None || _error == CalrinexError.NotRegistered || _error == CalrinexError.ObjectNotFound) {
			callUnity("ERROR_" + methodName + "/CalrinexError" + _error.toString());
		} else if (_error == CalrinexError.ServerFailed) {
			callUnity("ALERT/ServerFailed");
		} else if (_error == CalrinexError.ServerTooBusy) {
			callUnity("ALERT/ServerTooBusy");
		} else {
			callUnity("ERROR_" + methodName + "/CalrinexError" + _error.toString());
		}
	}
	
	/**
	 * Runs on the UI thread of the Activity stored by initialize. Below Honeycomb (API 11) it uses
	 * the old text ClipboardManager; from API 11 on it sets a plain-text ClipData labelled "copy
	 * text".
	 */
	@SuppressWarnings("deprecation")
	public static void copyText(final String text) {

		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText(text);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
					android.content.ClipData clip = android.content.ClipData.newPlainText("copy text", text);
					clipboard.setPrimaryClip(clip);
				}
			}
		});

	}

}
