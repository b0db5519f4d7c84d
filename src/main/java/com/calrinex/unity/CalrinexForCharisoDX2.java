/*
 * Bridges a Unity game to the Calrinex client library, using static methods that Unity calls from
 * native code. Each async method starts a Calrinex request and reports back through callUnity. On
 * success it sends a short message string. On failure it sends a categorized ERROR_ or ALERT/
 * string through toast. Fetched data (friends, rankings, icons, banners, related items, presents)
 * is kept in static caches, so the usual order is: call the async fetch, wait for the matching
 * message, then read it with the get or check method. initialize must run first: it sets the
 * Activity and ScoreManager that copyText and the score methods depend on, and startPlay must come
 * before getScore or setScore.
 */
package com.calrinex.unity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.calrinex.Friend;
import com.calrinex.OnFacebookLoginCallback;
import com.calrinex.OnFetchAllIconsCallback;
import com.calrinex.OnFetchDisplayNameCallback;
import com.calrinex.OnFetchFriendsCallback;
import com.calrinex.OnFetchImageCallback;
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
 * Stateless apart from its static fields, so every cache is shared across the whole process and
 * lives as long as the class is loaded.
 */
public class CalrinexForCharisoDX2 {
	
	/**
	 * Activity given to initialize; copyText needs it for runOnUiThread and the clipboard service,
	 * so it is null until initialize runs.
	 */
	private static Activity context;
	/**
	 * Filled only by asyncFetchFriends, which clears and refills this same list object in place
	 * rather than replacing it.
	 */
	private static ArrayList<Friend> friends = new ArrayList<Friend>();
	/**
	 * Ranking lists keyed by stage name plus an optional suffix: stage + "_Current", stage +
	 * "_Previous", or the bare stage for asyncFetchRankingStage.
	 */
	private static HashMap<String, List<RankingItem>> rankigns = new HashMap<String, List<RankingItem>>();
	/**
	 * Decoded icons keyed by the id passed to the fetch methods; nothing here ever removes an
	 * entry.
	 */
	private static HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	/**
	 * Ids whose single-icon fetch is in flight or has already succeeded; asyncFetchIcon uses it to
	 * skip repeat requests.
	 */
	private static List<String> iconsLoading = new ArrayList<String>();
	/**
	 * Null until asyncFetchRelatedItems succeeds, which is why checkRelatedItemListEmpty tests for
	 * null.
	 */
	private static List<RelatedItem> relatedItem;
	/**
	 * Banner bitmaps keyed by the exact URL string passed to asyncFetchBanner.
	 */
	private static HashMap<String, Bitmap> banners = new HashMap<String, Bitmap>();
	/**
	 * Starts as an empty list and is replaced wholesale by each successful asyncFetchPresents.
	 */
	private static List<Present> presents = new ArrayList<Present>();
	private static ScoreManager scoreManager;
	/**
	 * Token of the current play, set by startPlay; the score methods refuse to run while it is
	 * null.
	 */
	private static PlaySessionToken token;
	
	/**
	 * Must run before any other method here, since it stores the Activity and creates the
	 * ScoreManager.
	 */
	public static void initialize(Activity _context, String key, String token) {
		Log.d("Calrinex", "calrinex intialize start: " + _context.getClass().getName());
		context = _context;
		scoreManager = new ScoreManager();
		
		// The two trailing false flags are passed straight through to the library.
		Calrinex.initialize(context, key, token, false, false);
		
		String packageName = _context.getPackageName();

		getResourseIdByName(packageName, "string", "app_name");

		// Resolves R.drawable.app_icon of the host package; if the lookup fails the id is 0.
		int notifyIconId = getResourseIdByName(packageName, "drawable", "app_icon");
		
		_context.getResources();
		String dxs = "チャリ走DX";
		
		// Notifications target the calling Activity's class, use the fixed title string above, and
		// show the icon resolved earlier.
		Calrinex.setNotificationSettings(_context.getClass(),dxs, notifyIconId);
		
		// Only the bare event reaches Unity, not the message or its params; Unity reads the params
		// afterwards through getNotificationParameters.
		Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback(){

			@Override
			public void onReceive(String msg, Map<String, String> params) {
				callUnity("receiveNotification");
			}
			
		});
		
		// A member with a bound Facebook account whose session has lapsed gets it reactivated at
		// startup, so Unity may then receive an activateFacebookSession message.
		if(isLoggedinMember() && hasBindedFacebook()){
			if(!isFacebookSessionActive()){
				activateFacebookSession();
			}
		}
	}
	
	// Looks up a resource id of the host app's R class by reflection
	private static int getResourseIdByName(String packageName, String className, String name) {
	    // Finds the nested class of <package>.R whose simple name matches className. For example,
	    // "com.example.R$drawable" splits on "$" to "drawable", so className "drawable" picks it.
	    // The named static field of that class is then read. Any failure is logged and leaves id
	    // at 0.
	    Class r = null;
	    int id = 0;
	    try {
	        r = Class.forName(packageName + ".R");

	        Class[] classes = r.getClasses();
	        Class desireClass = null;

	        for (int i = 0; i < classes.length; ++i) {

	            if (classes[i] != null && classes[i].getName().split("\\$")[1].equals(className)) {
	                desireClass = classes[i];

	                break;
	            }
	        }

	        if (desireClass != null)
	            id = desireClass.getField(name).getInt(desireClass);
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

	public static void setLocalNotification(String message, String dateTime) {
		
		// Expects dateTime in year/month/day 24-hour form with seconds, read in the device's
		// default time zone; text that does not parse is logged and no alarm is scheduled.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			Date date = df.parse(dateTime);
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
	

	public static void asyncAutoLogin() {
		Calrinex.asyncAutoLogin(new OnLoginCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncAutoLogin", error, message);

			}

			@Override
			public void onSuccess(String calrinexId) {
				callUnity("asyncAutoLogin");

			}

		});
	}

	public static void asyncBindTwitterAccount() {
		Calrinex.asyncBindTwitterAccount(new OnLoginCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncBindTwitterAccount", error, message);

			}

			@Override
			public void onSuccess(String _calrinexId) {
				callUnity("asyncBindTwitterAccount");

			}

		});

	}

	public static void asyncUnbindTwitterAccount() {
		Calrinex.asyncUnbindTwitterAccount(new SimpleCalrinexCallback() {

			@Override
			public void onSuccess() {
				callUnity("asyncUnbindTwitterAccount");

			}

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncUnbindTwitterAccount", error, message);

			}
		});
	}

	public static void asyncBindFacebookAccount() {
		Calrinex.asyncBindFacebookAccount(new OnLoginCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncBindFacebookAccount", error, message);

			}

			@Override
			public void onSuccess(String _calrinexId) {
				callUnity("asyncBindFacebookAccount");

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
			public void onError(CalrinexError error, String message) {
				toast("asyncUnbindFacebookAccount", error, message);

			}
		});
	}

	public static void activateFacebookSession(){
		Calrinex.activateFacebookSession(new OnFacebookLoginCallback() {
			
			@Override
			public void onSuccess(String _calrinexId, String uid) {
				callUnity("activateFacebookSession");
				
			}
			
			@Override
			public void onError(CalrinexError error, String message) {
				toast("activateFacebookSession", error, message);
			}
		});
	}
	
	public static boolean isFacebookSessionActive() { 
		return Calrinex.isFacebookSessionActive();
	}

	public static boolean isTwitterSessionActive() { 
		return Calrinex.isTwitterSessionActive();
	}

	public static String getInviteCode() {
		return Calrinex.getInviteCode();
	}

	public static void asyncRegisterInviteCode(String inviteCode) {
		Calrinex.asyncRegisterInviteCode(inviteCode, new SimpleCalrinexCallback() {

			@Override
			public void onSuccess() {
				callUnity("asyncRegisterInviteCode");
			}

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncRegisterInviteCode", error, message);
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
	
	public static boolean hasBindedTwitter() { 
		return Calrinex.hasBindedTwitter(); 
	}

	
	/**
	 * Exceptions thrown synchronously by the call are only logged, so in that case Unity receives
	 * no message at all.
	 */
	public static void asyncUpdateGraphDiff() {
		try {
			Calrinex.asyncUpdateGraphDiff(new OnUpdateGrapheCallback() {

				@Override
				public void onError(CalrinexError error, String message) {
					toast("asyncUpdateGraphDiff", error, message);

				}

				@Override
				public void onSuccess(List<Friend> _friendSet) {
					// The returned friend list is not cached here; Unity must call
					// asyncFetchFriends to refresh the friends list.
					callUnity("asyncUpdateGraphDiff");

				}

			});
		} catch (Exception e) {
			Log.d("Calrinex", e.toString());
		}
	}

	/**
	 * Reports under the same message name and error label as asyncUpdateGraphDiff, so Unity
	 * handles both results alike.
	 */
	public static void asyncUpdateGraphDiffWithFacebook() {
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

	public static boolean checkFriendsListEmpty() {
		return friends.isEmpty();
	}

	/**
	 * Returns a copy, so callers cannot change the cached list.
	 */
	public static ArrayList<Friend> getFriendsList() {
		return new ArrayList<Friend>(friends);
	}

	public static void asyncFetchFriends() {
		Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchFriends", error, message);

			}

			@Override
			public void onSuccess(List<Friend> _friendSet) {
				// Clear then addAll keeps the same list object, so the friends field always refers
				// to one list.
				friends.clear();
				friends.addAll(_friendSet);
				callUnity("asyncFetchFriends");

			}

		});
	}

	/**
	 * Reads the cache filled by asyncFetchRankingCurrentWithStage or asyncSendScoreWithStage; for
	 * stage "s1" the key is "s1_Current".
	 */
	public static List<RankingItem> getRankingCurrentWithStage(final String stage) {
		return getRankingStage(stage + "_Current");
	}

	public static void asyncFetchRankingCurrentWithStage(final String stage) {
		Calrinex.asyncFetchRankingCurrentWithStage(stage, new OnFetchRankingCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRankingCurrentWithStage_"+stage, error, message);

			}

			@Override
			public void onSuccess(List<RankingItem> rankings, Date date) {
				// The message carries the ranking period date, formatted by getDateStringFromDate,
				// after the stage. For stage "s1" that is "asyncFetchRankingCurrentWithStage_s1_"
				// followed by the formatted date.
				rankigns.put(stage + "_Current", rankings);
				String dateString = getDateStringFromDate(date);
				callUnity("asyncFetchRankingCurrentWithStage_" + stage + "_" + dateString );
			}
		});
	}
	
	public static String getDateStringFromDate(Date date) {
		// A new formatter on each call; the result uses the same pattern that setLocalNotification
		// parses, in the device's default time zone.
		SimpleDateFormat date2Format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
		String dateString = date2Format.format(date);
		return dateString;
	}
	
	public static List<RankingItem> getRankingPreviousWithStage(final String stage) {
		return getRankingStage(stage + "_Previous");
	}

	public static void asyncFetchRankingPreviousWithStage(final String stage) {
		Calrinex.asyncFetchRankingPreviousWithStage(stage, new OnFetchRankingCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRankingPreviousWithStage_"+stage, error, message);

			}

			@Override
			public void onSuccess(List<RankingItem> rankings, Date date) {
				rankigns.put(stage + "_Previous", rankings);
				// Unlike the current ranking, the message carries no date.
				callUnity("asyncFetchRankingPreviousWithStage_" + stage);
			}
		});
	}


	public static Map<String, String> getNotificationParameters() {
		return Calrinex.getNotificationParameters();
	}
	
	/**
	 * An unknown key yields a fresh empty list. A known key returns the cached list object itself,
	 * so a caller's changes to it alter the cache.
	 */
	public static List<RankingItem> getRankingStage(final String stage) {
		List<RankingItem> items = rankigns.get(stage);
		if (items == null) {
			return new ArrayList<RankingItem>();
		} else {
			return items;
		}
	}
	
	public static void asyncFetchRankingStage(final String stage) {
		Calrinex.asyncFetchRankingStage(stage, new OnFetchRankingCallback() {

			@Override
			public void onSuccess(List<RankingItem> rankings, Date date) {
				rankigns.put(stage, rankings);
				callUnity("asyncFetchRankingStage_" + stage);
			}

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRankingStage_" + stage, error, message);
			}

		});
	}
	
	/**
	 * option is passed to the library unchanged.
	 */
	public static void asyncSendScoreWithStage(int scoreValue, final String stage, String option) {
		Calrinex.asyncSendScoreWithStage(scoreValue, stage,option, new OnSendScoreCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncSendScoreWithStage_" + stage, error, message);

			}

			@Override
			public void onSuccess(List<RankingItem> rankings, Date date) {
				// The rankings returned with a score submission overwrite the same "_Current"
				// entry that asyncFetchRankingCurrentWithStage fills.
				rankigns.put(stage + "_Current", rankings);
				rankigns.put(stage + "_Current", rankings);
				String dateString = getDateStringFromDate(date);
				callUnity("asyncSendScoreWithStage_" + stage + "_" + dateString );

			}
		});
		
	}
	
	/**
	 * Precondition: checkIcon(id) is true, because the bitmap is used without a null check. The
	 * result is the bitmap re-encoded as PNG bytes for Unity.
	 */
	public static byte[] getIcon(String id) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bitmap = icons.get(id);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}
	
	public static boolean checkIcon(String id) {
		Bitmap bitmap = icons.get(id);
		return bitmap != null;
	}
	
	/**
	 * Fetches regardless of iconsLoading. On error the id is removed so a later asyncFetchIcon can
	 * retry; on success it stays listed.
	 */
	public static void asyncFetchIconForcibly(final String id ) {
		Calrinex.asyncFetchIcon(id, new OnFetchImageCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				iconsLoading.remove(id);
				toast("asyncFetchIcon_" + id, error, message);

			}

			@Override
			public void onSuccess(String calrinexId, Bitmap image) {
				icons.put(id, image);
				callUnity("asyncFetchIcon_" + id);

			}
		});		
	}
	

	/**
	 * An id already fetched or being fetched is skipped, so only the first call per id reaches the
	 * network until the id leaves iconsLoading.
	 */
	public static void asyncFetchIcon(final String id ) {
		if (!iconsLoading.contains(id)) {
			iconsLoading.add(id);
			asyncFetchIconForcibly(id);
		}
	}
	
	public static void asyncFetchAllIcons(List<String> calrinexIds) {
		Calrinex.asyncFetchAllIcons(calrinexIds, new OnFetchAllIconsCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchAllIcons", error, message);
			}

			@Override
			public void onSuccess(Map<String, Bitmap> icons) {
				// The callback parameter is also named icons and hides the field, so the class
				// name is needed to reach the cache.
				CalrinexForCharisoDX2.icons.putAll(icons);
				callUnity("asyncFetchAllIcons");

			}
		});		
	}
	
	public static void asyncFetchDisplayName(final String calrinexId) {
		Calrinex.asyncFetchDisplayName(calrinexId, new OnFetchDisplayNameCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchDisplayName_" + calrinexId, error, message);
			}

			// The success message ends with the returned display name, while the error label ends
			// with the requested id.
			@Override
			public void onSuccess(String calrinexId, String displayName) {
				callUnity("asyncFetchDisplayName_" + displayName);
			}
		});
		
	}

	public static void asyncUpdateDisplayName(String displayName) {
		Calrinex.asyncUpdateDisplayName(displayName, new SimpleCalrinexCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncUpdateDisplayName", error, message);
			}

			@Override
			public void onSuccess() {
				callUnity("asyncUpdateDisplayName");
			}
        });
	}

	/**
	 * The bytes are decoded with default options before upload.
	 */
	public static void asyncUpdateIcon(byte[] bytes) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
		
		Calrinex.asyncUpdateIcon(icon, new SimpleCalrinexCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncUpdateIcon", error, message);
			}

			@Override
			public void onSuccess() {
				// Removing the own id lets the next asyncFetchIcon for it fetch the new icon
				// instead of being skipped.
				iconsLoading.remove(getMyCalrinexId());
				callUnity("asyncUpdateIcon");
			}
        });
	}

	public static boolean checkRelatedItemListEmpty() {
		return relatedItem==null ? true : relatedItem.isEmpty();
	}

	public static List<RelatedItem> getRelatedItem() {
		return relatedItem;
	}

	public static void asyncFetchRelatedItems() {
		Calrinex.asyncFetchRelatedItems(new OnFetchRelatedItemsCallback() {

			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRelatedItems", error, message);
			}

			@Override
			public void onSuccess(List<RelatedItem> relatedItems) {
				relatedItem=  relatedItems;
				callUnity("asyncFetchRelatedItems");
			}
        });
		
	}

	/**
	 * Precondition: asyncFetchRelatedItems has succeeded and the item at index is a RelatedApp,
	 * because it is cast without a check. A null friends list counts as 0.
	 */
	public static int getRelatedItemFriendsSize(int index) {
		RelatedApp relatedApp = (RelatedApp) relatedItem.get(index);
		if(relatedApp.getFriends() == null ) {
			return 0;
		} else {
			return relatedApp.getFriends().size();
		}
	}

	/**
	 * Precondition: checkBanner(url) is true, for the same reason as getIcon.
	 */
	public static byte[] getBanner(String url) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bitmap = banners.get(url);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	public static boolean checkBanner(String url) {
		Bitmap bitmap = banners.get(url);
		return bitmap != null;
	}
	
	public static void asyncFetchBanner(String url) {
		Calrinex.asyncFetchBanner(url, new OnFetchImageCallback() {
			
			@Override
			public void onSuccess(String calrinexId, Bitmap image) {
				banners.put(url, image);
				// The whole URL becomes part of the message, so Unity matches it against the URL
				// it requested; the error label carries no URL.
				callUnity("asyncFetchBanner_" + url);
			}
			
			@Override
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchBanner", error, message);
			}
		});
		
	}


	public static void asyncSendPresent(String toCalrinexId, final String category,
			String content, String pushNotificationTemplate) {
		Calrinex.asyncSendPresent(toCalrinexId, category, content, pushNotificationTemplate, new SimpleCalrinexCallback() {
			
			@Override
			public void onSuccess() {
				// The success message and the error label both carry the category and the
				// recipient id.
				callUnity("asyncSendPresent_" + category + "_" + toCalrinexId);
			}
			
			@Override
			public void onError(CalrinexError err, String msg) {
				toast("asyncSendPresent_" + category + "_" + toCalrinexId, err, msg);
			}
		});
		
	}

	public static void asyncFetchPresents() {
		Calrinex.asyncFetchPresents(new OnFetchPresentsCallback() {

			@Override
			public void onError(CalrinexError err, String msg) {
				toast("asyncFetchPresents", err, msg);
			}

			@Override
			public void onSuccess(List<Present> mPresetns) {
				presents = mPresetns;
				callUnity("asyncFetchPresents");
			}
		});
		
	}

	/**
	 * The null check guards against the library passing back null, because the field is replaced
	 * directly with whatever list arrives.
	 */
	public static boolean checkPresentListEmtpy() {
		return presents==null ? true : presents.isEmpty();
	}

	public static List<Present> getPresentList() {
		return presents==null ? new ArrayList<Present>() : presents;
	}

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
	 * Every result reaches Unity as one string sent to the method RecieveCalrinexMessage on the
	 * object named CalrinexController, so these exact names must exist in the Unity scene.
	 */
	private static void callUnity(String message) {
		UnityPlayer.UnitySendMessage("CalrinexController", "RecieveCalrinexMessage", message);
	}
	
	/**
	 * Turns a library error into a message Unity can act on. Account bans, the no-3G phone login,
	 * maintenance, network and server conditions become "ALERT/..." strings. Maintenance appends
	 * the server message and the network cases append the method name. Every other case becomes
	 * "ERROR_<methodName>/CalrinexError" + error.toString() and is also logged together with the
	 * message.
	 */
	private static void toast(String methodName, CalrinexError error, String message) {
		// Logs on every error whether it was the PhoneNumberLoginWithout3G case.
		Log.d("Calrinex", "3G -> " + (error==CalrinexError.PhoneNumberLoginWithout3G));

		if(error == CalrinexError.AccountBanned) {
			callUnity("ALERT/AccountBanned");
		} else if(error == CalrinexError.AlreadyRegistered ||
				error == CalrinexError.AlreadyInvited) { 
			callUnity("ERROR_" + methodName+ "/" + "CalrinexError" + error.toString());
			Log.d("Calrinex", "ERROR_" + methodName+ "/" + "CalrinexError" + error.toString() + "/" + message);
		} else if(error == CalrinexError.PhoneNumberLoginWithout3G) {
			callUnity("ALERT/PhoneNumberLoginWithout3G");
		} else if( error == CalrinexError.AuthFailed ||
				error == CalrinexError.InvalidAPIParameter ||
				error == CalrinexError.InvalidGameToken) {
			
			callUnity("ERROR_" + methodName+ "/" + "CalrinexError" + error.toString());
			Log.d("Calrinex", "ERROR_" + methodName+ "/" + "CalrinexError" + error.toString() + "/" + message);
		} else if(error == CalrinexError.Maintenance) {
			callUnity("ALERT/Maintenance" + "_" + message);
		} else if(error == CalrinexError.NetworkFlightMode) {
			callUnity("ALERT/NetworkFlightMode" + "_" + methodName);
		} else if(error == CalrinexError.NetworkUnAvailable) {
			callUnity("ALERT/NetworkUnAvailable" + "_" + methodName);
		} else if(error == CalrinexError.None ||
				error == CalrinexError.NotRegistered ||
				error == CalrinexError.ObjectNotFound) {
			callUnity("ERROR_" + methodName+ "/" + "CalrinexError" + error.toString());
			Log.d("Calrinex", "ERROR_" + methodName+ "/" + "CalrinexError" + error.toString() + "/" + message);
		} else if(error == CalrinexError.ServerFailed) {
			callUnity("ALERT/ServerFailed");
		} else if(error == CalrinexError.ServerTooBusy) {
			callUnity("ALERT/ServerTooBusy");
		} else {
			callUnity("ERROR_" + methodName+ "/" + "CalrinexError" + error.toString());
			Log.d("Calrinex", "ERROR_" + methodName+ "/" + "CalrinexError" + error.toString() + "/" + message);
		}
	}
	
	public static void copyText(final String text) {
		// Runs on the UI thread; the branch below picks the clipboard API that the device's API
		// level provides.
		context.runOnUiThread(new Runnable() {
			
			// Marks the run method as using API 11 classes, which the SDK_INT check inside guards.
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void run() {
				if(Build.VERSION.SDK_INT < 11) {
					
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
					// "copy text" is only the clip's label; the copied content is text.
					android.content.ClipData data = android.content.ClipData.newPlainText("copy text", text);
					clipboard.setPrimaryClip(data);
				}
			}
		});
	}
	
	
	/**
	 * Starts a new play and replaces any earlier token, so later score calls apply to this play.
	 */
	public static void startPlay() {
		if (scoreManager == null) {
			throw new RuntimeException("call initialize");
		}
		
		token = scoreManager.startPlay();
	}
	
	/**
	 * Returns the temporary score stored for the current token through ScoreManager.
	 */
	public static int getScore() {
		if (token == null) {
			throw new RuntimeException("call startPlay");
		}
		
		return scoreManager.getTempScore(token);
	}
	
	/**
	 * Stores the score against the current token; nothing here submits it, which is the job of
	 * asyncSendScoreWithStage.
	 */
	public static void setScore(int score) {
		if (token == null) {
			throw new RuntimeException("call startPlay");
		}
		
		scoreManager.putTempScore(token, score);
	}
	
	
}
