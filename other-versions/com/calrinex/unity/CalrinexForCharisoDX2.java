/*
 * Connects a Unity game to the Calrinex SDK through static entry points. Each async method starts
 * an SDK call, and on success it stores the result in a static cache (friends, rankings, icons,
 * banners, related items, presents) and sends a plain string to Unity through callUnity. Unity
 * then reads the cached data through the matching get or check methods. Every failure goes through
 * toast, which turns the error into an ALERT/ or ERROR_ message. initialize must run first,
 * because it sets context (used by copyText) and scoreManager (used by startPlay, getScore and
 * setScore).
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
 * The raw Class types in the reflection lookup are what need the rawtypes suppression.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CalrinexForCharisoDX2 {
	// Null until initialize runs; copyText uses it for runOnUiThread and for the clipboard
	// service.
	private static Activity context;

	// Stores the activity and creates the ScoreManager before initializing the SDK, then resolves
	// the notification icon and registers the notification callback. At the end it reopens the
	// Facebook session if a logged-in member has a bound account but no active session; that
	// result reaches Unity as the activateFacebookSession message.
	public static void initialize(Activity _context, String key, String token) {
		Log.d("Calrinex", "calrinex intialize start: " + _context.getClass().getName());
		context = _context;
		scoreManager = new ScoreManager();
		Calrinex.initialize(context, key, token, false, false);

		String packageName = _context.getPackageName();
		getResourseIdByName(packageName, "string", "app_name");
		// Yields 0 if the app has no drawable named app_icon, and that 0 is passed as the
		// notification icon id.
		int resIdIcon = getResourseIdByName(packageName, "drawable", "app_icon");
		_context.getResources();
		Calrinex.setNotificationSettings(_context.getClass(), "チャリ走DX2", resIdIcon);

		// The message text and params are dropped here, so Unity only learns that a notification
		// arrived and must call getNotificationParameters to read them.
		Calrinex.setOnReceivedNotificationCallback(new OnReceiveNotificationCallback() {
			@Override
			public void onReceive(String msg, Map<String, String> params) {
				callUnity("receiveNotification");
			}

		});
		if (isLoggedinMember() && hasBindedFacebook() && !isFacebookSessionActive()) {
			activateFacebookSession();
		}

	}

	// Looks up a resource id by reflection on the app's R inner classes.
	private static int getResourseIdByName(String packageName, String className, String name) {
		// Stays 0 whenever any caught exception occurs, for example when the R class or the named
		// field does not exist.
		int id = 0;
		try {

			Class r = Class.forName(packageName + ".R");

			// getClasses returns the public member classes of R, such as R$string and R$drawable.
			Class[] classes = r.getClasses();
			Class desireClass = null;

			for (int i = 0; i < classes.length; ++i) {
				// The binary name is split on "$" and the part after the outer class is compared;
				// for example "pkg.R$drawable" gives "drawable", which matches className
				// "drawable".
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
		// The input must follow this pattern with the device's default time zone; text that fails
		// to parse is logged and no alarm is added.
		final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			final Date date = df.parse(dateTime);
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
			public void onError(CalrinexError error, String message) {
				toast("asyncAutoLogin", error, message);
			}

			public void onSuccess(String calrinexId) {
				// The calrinexId from the callback is not forwarded; Unity reads it afterwards
				// through getMyCalrinexId.
				callUnity("asyncAutoLogin");
			}

		});
	}

	public static void asyncBindFacebookAccount() {
		Calrinex.asyncBindFacebookAccount(new OnLoginCallback() {

			public void onError(CalrinexError error, String message) {
				// AlreadyRegistered gets its own message and skips toast; the text must match
				// exactly what the Unity side compares against.
				if (error.equals(CalrinexError.AlreadyRegistered)) {
					callUnity("BindWithFacebook/AlreadyRegisterd");
				} else {
					toast("asyncBindFacebookAccount", error, message);
				}
			}

			public void onSuccess(String _calrinexId) {
				callUnity("asyncBindFacebookAccount");
			}
		});
	}

	public static void asyncUnbindFacebookAccount() {
		Calrinex.asyncUnbindFacebookAccount(new SimpleCalrinexCallback() {
			public void onSuccess() {
				callUnity("asyncUnbindFacebookAccount");
			}

			public void onError(CalrinexError error, String message) {
				toast("asyncUnbindFacebookAccount", error, message);
			}
		});
	}

	public static void activateFacebookSession() {
		Calrinex.activateFacebookSession(new OnFacebookLoginCallback() {

			public void onError(CalrinexError error, String message) {
				toast("activateFacebookSession", error, message);
			}

			public void onSuccess(String calrinexId, String facebookId) {
				callUnity("activateFacebookSession");
			}
		});
	}

	public static boolean isFacebookSessionActive() {
		return Calrinex.isFacebookSessionActive();
	}

	public static String getInviteCode() {
		return Calrinex.getInviteCode();
	}

	public static void asyncRegisterInviteCode(String inviteCode) {
		Calrinex.asyncRegisterInviteCode(inviteCode, new SimpleCalrinexCallback() {
			public void onSuccess() {
				callUnity("asyncRegisterInviteCode");
			}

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

	public static void asyncUpdateGraphDiff() {
		Calrinex.asyncUpdateGraphDiff(new OnUpdateGrapheCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncUpdateGraphDiff", error, message);
			}

			public void onSuccess(List<Friend> _friendSet) {
				callUnity("asyncUpdateGraphDiff");
			}
		});
	}

	public static void asyncUpdateGraphDiffWithFacebook() {
		Calrinex.asyncUpdateGraphDiffWithFacebook(new OnUpdateGrapheCallback() {
			public void onSuccess(List<Friend> _friendSet) {
				// Both graph updates report under the same asyncUpdateGraphDiff name. The friend
				// list passed in is not stored, so call asyncFetchFriends to refresh the cache.
				callUnity("asyncUpdateGraphDiff");
			}

			public void onError(CalrinexError error, String message) {
				toast("asyncUpdateGraphDiff", error, message);
			}

		});
	}

	// Replaced in place by asyncFetchFriends on each success; empty until the first fetch.
	private static ArrayList<Friend> friends = new ArrayList<Friend>();

	public static boolean checkFriendsListEmpty() {
		return friends.isEmpty();
	}

	public static ArrayList<Friend> getFriendsList() {
		// Returns a new list so callers cannot change the cache, though the Friend objects
		// themselves are shared.
		return new ArrayList<Friend>(friends);
	}

	public static void asyncFetchFriends() {
		Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchFriends", error, message);
			}

			public void onSuccess(List<Friend> _friendSet) {
				// Clearing and then adding replaces the contents while keeping the same list
				// object.
				friends.clear();
				friends.addAll(_friendSet);
				callUnity("asyncFetchFriends");
			}
		});
	}

	// Keys are the plain stage name for asyncFetchRankingStage, or the stage plus "_Current" or
	// "_Previous". For stage "s1", the current ranking is stored under "s1_Current", so
	// getRankingStage("s1") sees only asyncFetchRankingStage results.
	private static HashMap<String, List<RankingItem>> rankigns = new HashMap<String, List<RankingItem>>();

	public static List<RankingItem> getRankingCurrentWithStage(String stage) {
		return getRankingStage(stage + "_Current");
	}

	public static void asyncFetchRankingCurrentWithStage(final String stage) {
		Calrinex.asyncFetchRankingCurrentWithStage(stage, new OnFetchRankingCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRankingCurrentWithStage_" + stage, error, message);
			}

			public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
				rankigns.put(stage + "_Current", rankingItems);
				String date = getDateStringFromDate(fetchedAt);
				// The message carries the formatted fetch time after the stage, separated by "_",
				// so Unity receives both in one string.
				callUnity("asyncFetchRankingCurrentWithStage_" + stage + "_" + date);
			}
		});
	}

	// Uses the same pattern and default time zone as setLocalNotification, so a string produced
	// here can be parsed back there.
	public static String getDateStringFromDate(Date date) {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(date);
	}

	public static List<RankingItem> getRankingPreviousWithStage(String stage) {
		return getRankingStage(stage + "_Previous");
	}

	public static void asyncFetchRankingPreviousWithStage(final String stage) {
		Calrinex.asyncFetchRankingPreviousWithStage(stage, new OnFetchRankingCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRankingPreviousWithStage_" + stage, error, message);
			}

			public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
				rankigns.put(stage + "_Previous", rankingItems);
				// Unlike the current-ranking message, this one carries no fetch time.
				callUnity("asyncFetchRankingPreviousWithStage_" + stage);
			}
		});
	}

	public static Map<String, String> getNotificationParameters() {
		return Calrinex.getNotificationParameters();
	}

	// Returns an empty list instead of null for a key never fetched; a cached list is returned as
	// is, not copied.
	public static List<RankingItem> getRankingStage(String stage) {
		List<RankingItem> list = rankigns.get(stage);
		if (list != null) {
			return list;
		}
		return new ArrayList<RankingItem>();
	}

	public static void asyncFetchRankingStage(final String stage) {
		Calrinex.asyncFetchRankingStage(stage, new OnFetchRankingCallback() {
			public void onSuccess(List<RankingItem> rankingItems, Date date) {
				rankigns.put(stage, rankingItems);
				callUnity("asyncFetchRankingStage_" + stage);
			}

			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRankingStage_" + stage, error, message);
			}
		});
	}

	public static void asyncSendScoreWithStage(int score, final String stage, String option) {
		Calrinex.asyncSendScoreWithStage(score, stage, option, new OnSendScoreCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncSendScoreWithStage_" + stage, error, message);
			}

			public void onSuccess(List<RankingItem> rankingItems, Date fetchedAt) {
				// The ranking returned with the score overwrites the current-ranking cache, so
				// getRankingCurrentWithStage shows it without another fetch.
				rankigns.put(stage + "_Current", rankingItems);
				rankigns.put(stage + "_Current", rankingItems);
				String date = getDateStringFromDate(fetchedAt);
				callUnity("asyncSendScoreWithStage_" + stage + "_" + date);

			}
		});
	}

	// Fetched icons keyed by the id that was requested; the list below holds ids whose fetch was
	// started through asyncFetchIcon.
	private static HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private static List<String> iconsLoading = new ArrayList<String>();

	// Call checkIcon(id) first; PNG is lossless, so the quality argument 100 has no effect on the
	// output.
	public static byte[] getIcon(String id) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bitmap = icons.get(id);

		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	public static boolean checkIcon(String id) {
		Bitmap bitmap = icons.get(id);
		if (bitmap != null) {
			return true;
		} else {
			return false;
		}
	}

	// Skips the iconsLoading check. On error the id is removed so a later asyncFetchIcon can
	// retry; on success it stays, so later asyncFetchIcon calls for that id return at once.
	public static void asyncFetchIconForcibly(final String id) {
		Calrinex.asyncFetchIcon(id, new OnFetchImageCallback() {
			public void onError(CalrinexError error, String message) {
				iconsLoading.remove(id);
				toast("asyncFetchIcon_" + id, error, message);
			}

			public void onSuccess(String iconId, Bitmap icon) {
				// Stored under the requested id rather than the iconId the callback reports.
				icons.put(id, icon);
				callUnity("asyncFetchIcon_" + id);
			}
		});
	}

	public static void asyncFetchIcon(String id) {
		// Stops a second fetch for an id already started or already fetched through this path.
		if (iconsLoading.contains(id)) {
			return;
		}
		iconsLoading.add(id);
		asyncFetchIconForcibly(id);
	}

	public static void asyncFetchAllIcons(List<String> calrinexIds) {
		Calrinex.asyncFetchAllIcons(calrinexIds, new OnFetchAllIconsCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchAllIcons", error, message);
			}

			public void onSuccess(Map<String, Bitmap> fetchedIcons) {
				// Merges into the cache, so entries for ids not in this batch are kept;
				// iconsLoading is not touched.
				icons.putAll(fetchedIcons);
				callUnity("asyncFetchAllIcons");
			}
		});
	}

	public static void asyncFetchDisplayName(final String calrinexId) {
		Calrinex.asyncFetchDisplayName(calrinexId, new OnFetchDisplayNameCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchDisplayName_" + calrinexId, error, message);
			}

			public void onSuccess(String accountId, String displayName) {
				// The message carries the display name, not the id; the accountId from the
				// callback is not passed on.
				callUnity("asyncFetchDisplayName_" + displayName);
			}
		});
	}

	public static void asyncUpdateDisplayName(String displayName) {
		Calrinex.asyncUpdateDisplayName(displayName, new SimpleCalrinexCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncUpdateDisplayName", error, message);
			}

			public void onSuccess() {
				callUnity("asyncUpdateDisplayName");
			}
		});
	}

	public static void asyncUpdateIcon(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// decodeByteArray returns null when the bytes are not a decodable image, and the result is
		// passed to the SDK unchecked.
		Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		Calrinex.asyncUpdateIcon(icon, new SimpleCalrinexCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncUpdateIcon", error, message);
			}

			public void onSuccess() {
				// Removing our own id lets the next asyncFetchIcon for it fetch the new icon
				// instead of returning early.
				iconsLoading.remove(getMyCalrinexId());
				callUnity("asyncUpdateIcon");
			}
		});
	}

	// Null until the first successful fetch, then replaced by reference on each success.
	private static List<RelatedItem> relatedItem;

	public static boolean checkRelatedItemListEmpty() {
		if (relatedItem == null) {
			return true;
		}
		return relatedItem.isEmpty();
	}

	public static List<RelatedItem> getRelatedItem() {
		// May return null before any fetch; use checkRelatedItemListEmpty to test first.
		return relatedItem;
	}

	public static void asyncFetchRelatedItems() {
		Calrinex.asyncFetchRelatedItems(new OnFetchRelatedItemsCallback() {
			public void onError(CalrinexError error, String message) {
				toast("asyncFetchRelatedItems", error, message);
			}

			public void onSuccess(List<RelatedItem> relatedItems) {
				relatedItem = relatedItems;
				callUnity("asyncFetchRelatedItems");
			}
		});
	}

	public static int getRelatedItemFriendsSize(int index) {
		// Requires a fetched list, an index in range and an item that is a RelatedApp, or the cast
		// throws ClassCastException; a null friends list counts as 0.
		RelatedApp app = (RelatedApp) relatedItem.get(index);
		if (app.getFriends() == null) {
			return 0;
		}
		return app.getFriends().size();
	}

	// Fetched banner bitmaps keyed by the URL that was requested.
	private static HashMap<String, Bitmap> banners = new HashMap<String, Bitmap>();

	public static byte[] getBanner(String url) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bitmap = banners.get(url);

		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	public static boolean checkBanner(String url) {
		Bitmap bitmap = banners.get(url);
		if (bitmap != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void asyncFetchBanner(final String url) {
		Calrinex.asyncFetchBanner(url, new OnFetchImageCallback() {
			public void onError(CalrinexError error, String message) {
				// The error name omits the URL, unlike the success message below.
				toast("asyncFetchBanner", error, message);
			}

			public void onSuccess(String bannerUrl, Bitmap banner) {
				banners.put(url, banner);
				callUnity("asyncFetchBanner_" + url);
			}

		});
	}

	public static void asyncSendPresent(final String toCalrinexId, final String category, String content,
			String pushNotificationTemplate) {
		Calrinex.asyncSendPresent(toCalrinexId, category, content, pushNotificationTemplate, new SimpleCalrinexCallback() {
			public void onSuccess() {
				// Including the category and recipient lets Unity match each result to its own
				// send when several are in flight.
				callUnity("asyncSendPresent_" + category + "_" + toCalrinexId);
			}

			public void onError(CalrinexError err, String msg) {
				toast("asyncSendPresent_" + category + "_" + toCalrinexId, err, msg);
			}
		});
	}

	private static List<Present> presents = new ArrayList<Present>();

	public static void asyncFetchPresents() {
		Calrinex.asyncFetchPresents(new OnFetchPresentsCallback() {
			public void onError(CalrinexError err, String msg) {
				toast("asyncFetchPresents", err, msg);
			}

			public void onSuccess(List<Present> mPresetns) {
				// The cache takes the SDK list by reference; the getters below guard against it
				// being null.
				presents = mPresetns;
				callUnity("asyncFetchPresents");
			}
		});
	}

	public static boolean checkPresentListEmtpy() {
		if (presents == null) {
			return true;
		}
		return presents.isEmpty();
	}

	public static List<Present> getPresentList() {
		// Returns a fresh empty list for null, otherwise the cached list itself.
		if (presents == null) {
			return new ArrayList<Present>();
		}
		return presents;
	}

	public static void asyncReceivePresent(final String presentId) {
		Calrinex.asyncReceievePresent(presentId, new SimpleCalrinexCallback() {
			public void onSuccess() {
				callUnity("asyncReceivePresent_" + presentId);
			}

			public void onError(CalrinexError err, String msg) {
				toast("asyncReceivePresent_" + presentId, err, msg);
			}

		});
	}

	private static void callUnity(String message) {
		// Every success and error message reaches Unity through this one call, as a single string
		// argument to the RecieveCalrinexMessage method on the CalrinexController object.
		UnityPlayer.UnitySendMessage("CalrinexController", "RecieveCalrinexMessage", message);
	}

	// Maps a Calrinex error to an ALERT/ or ERROR_ message for Unity.
	private static void toast(String methodName, CalrinexError error, String message) {
		Log.d("Calrinex", "3G -> " + (error == CalrinexError.PhoneNumberLoginWithout3G));
		if (error == CalrinexError.AccountBanned) {
			callUnity("ALERT/AccountBanned");
		} else if ((error == CalrinexError.AlreadyRegistered) || (error == CalrinexError.AlreadyInvited)) {
			callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
		} else if (error == CalrinexError.PhoneNumberLoginWithout3G) {
			callUnity("ALERT/PhoneNumberLoginWithout3G");
		} else if ((error == CalrinexError.AuthFailed) || (error == CalrinexError.InvalidAPIParameter)
				|| (error == CalrinexError.InvalidGameToken)) {
			callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
		} else if (error == CalrinexError.Maintenance) {
			callUnity("ALERT/Maintenance_" + message);
		} else if (error == CalrinexError.NetworkFlightMode) {
			callUnity("ALERT/NetworkFlightMode_" + methodName);
		} else if (error == CalrinexError.NetworkUnAvailable) {
			callUnity("ALERT/NetworkUnAvailable_" + methodName);
		} else if ((error == CalrinexError.None) || (error == CalrinexError.NotRegistered)
				|| (error == CalrinexError.ObjectNotFound)) {
			callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
		} else if (error == CalrinexError.ServerFailed) {
			callUnity("ALERT/ServerFailed");
		} else if (error == CalrinexError.ServerTooBusy) {
			callUnity("ALERT/ServerTooBusy");
		} else {
			callUnity("ERROR_" + methodName + "/CalrinexError" + error.toString());
		}
	}

	public static void copyText(final String text) {
		// Posts the copy to the activity's UI thread through runOnUiThread, so initialize must
		// have set context first.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int sdk = Build.VERSION.SDK_INT;
				// Before Honeycomb (API 11), only the older text-based ClipboardManager exists;
				// from API 11 on, ClipData is used, with "copy text" as the clip label.
				if (sdk < Build.VERSION_CODES.HONEYCOMB) {

					ClipboardManager clipboard = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("copy text", text);
					clipboard.setPrimaryClip(clip);
				}
			}
		});

	}

	// Set by startPlay; getScore and setScore refuse to run while it is null.
	private static PlaySessionToken token;
	private static ScoreManager scoreManager;

	// Each call replaces the token, so getScore and setScore then work on the new play only.
	public static void startPlay() {
		if (scoreManager == null) {
			throw new RuntimeException("call initialize");
		}
		token = scoreManager.startPlay();
	}

	public static int getScore() {
		if (token == null) {
			throw new RuntimeException("call startPlay");
		}
		// Reads the temporary score that ScoreManager holds for the current token, as set by
		// setScore.
		return scoreManager.getTempScore(token);
	}

	public static void setScore(int score) {
		if (token == null) {
			throw new RuntimeException("call startPlay");
		}
		scoreManager.putTempScore(token, score);
	}
}
