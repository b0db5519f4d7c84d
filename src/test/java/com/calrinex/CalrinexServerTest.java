package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.calrinex.unity.CalrinexForCharisoDX2;
import com.calrinex.unity.CalrinexForUnity;
import com.unity3d.player.UnityPlayer;

import jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity;
import server.CalrinexApiServer;
import server.Png;
import server.StandIns;
import server.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class CalrinexServerTest {
	static {
		StandIns.start();
	}

	private ActivityController<CharisoDx2Activity> controller_;
	private LocalDB db_;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		controller_ = Robolectric.buildActivity(CharisoDx2Activity.class).setup();
		db_ = new LocalDB(RuntimeEnvironment.getApplication());
		CalrinexForUnity.initialize(controller_.get(), "gameKey", "gameToken");
	}

	@After
	public void tearDown() {
		CalrinexApiServer.setMaintenance(null);
		controller_.destroy();
		com.facebook.Session.setUser(null, null);
	}

	/** Waits for the Unity message that starts with head, and returns it. */
	static String await(String head) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			synchronized (UnityPlayer.messages) {
				for (String message : UnityPlayer.messages) {
					String text = message.substring("CalrinexController.RecieveCalrinexMessage(".length(),
							message.length() - 1);
					if (text.startsWith(head)) {
						UnityPlayer.messages.remove(message);
						return text;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no message " + head + " in " + UnityPlayer.messages);
	}

	/** A new player on this device: forgets the device's account and starts the app again. */
	private String newPlayer() throws Exception {
		db_.setDeviceId(null);
		db_.setDevicePassword(null);
		db_.setRegistered(false);
		db_.setAccessToken(null);
		db_.setTwitterAccessToken(null);
		db_.setTwitterAccessTokenSecret(null);
		new SyncedUciDBHelper(RuntimeEnvironment.getApplication()).removeAllUci();
		Calrinex.onDestroy();
		CalrinexForUnity.initialize(controller_.get(), "gameKey", "gameToken");
		CalrinexForUnity.asyncRegister();
		await("asyncRegister");
		await("asyncUpdateGraphDiff");
		return CalrinexForUnity.getMyCalrinexId();
	}

	/** The browser: opens the page that the app opened and hands its way back to the game. */
	private void browse() throws Exception {
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 200; i++) {
			Intent page = null;
			for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				page = next;
			}
			if (page != null && page.getDataString().startsWith("http")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
				connection.setInstanceFollowRedirects(false);
				controller_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
				return;
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no page opened");
	}

	private String[] device() {
		return new String[] { db_.getDeviceId(), db_.getDevicePassword() };
	}

	private void loginAs(String[] device) throws Exception {
		db_.setDeviceId(device[0]);
		db_.setDevicePassword(device[1]);
		CalrinexForUnity.asyncLogin();
		await("asyncLogin");
		await("asyncUpdateGraphDiff");
	}

	@Test
	public void deviceAccountRegistersAndLogsIn() throws Exception {
		assertFalse(CalrinexForUnity.hasRegistered());
		String id = newPlayer();
		assertNotNull(id);
		assertTrue(CalrinexForUnity.hasRegistered());
		assertTrue(CalrinexForUnity.isLoggedinMember());
		CalrinexForUnity.asyncLogin();
		assertEquals("asyncLogin", await("asyncLogin"));
		CalrinexForCharisoDX2.asyncAutoLogin();
		assertEquals("asyncAutoLogin", await("asyncAutoLogin"));
		assertEquals(id, CalrinexForCharisoDX2.getMyCalrinexId());
	}

	@Test
	public void phoneAccountRegistersWithSmsCodeAndChangesPassword() throws Exception {
		String number = "0803" + (1000000 + new java.util.Random().nextInt(8999999));
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(phone).setLine1Number(number);

		CalrinexForUnity.asyncVerifyPhoneNumber(number);
		await("asyncVerifyPhoneNumber");
		CalrinexForUnity.asyncRegisterPhoneNumberWithSecret("0000");
		assertEquals("ERROR_asyncRegisterPhoneNumberWithSecret/CalrinexErrorAuthFailed", await("ERROR_"));
		CalrinexForUnity.asyncRegisterPhoneNumberWithSecret(CalrinexApiServer.smsCode(number));
		await("asyncRegisterPhoneNumberWithSecret");
		assertTrue(CalrinexForUnity.hasBindedPhoneNumber());
		CalrinexForUnity.asyncRegisterSafe();
		assertEquals("Register/AlreadyRegisterd", await("Register/"));

		CalrinexForUnity.asyncFetchPasswordChangeCode();
		String code = await("asyncFetchPasswordChangeCode_").substring("asyncFetchPasswordChangeCode_".length());
		CalrinexForUnity.asyncLoginWithPasswordChaangeCode(code);
		await("asyncLogin");

		newPlayer();
		CalrinexForUnity.asyncBindPhoneNumber();
		assertEquals("BindWithPhone/AlreadyRegisterd", await("BindWithPhone/"));
		Shadows.shadowOf(phone).setLine1Number(number.replace("0803", "0804"));
		CalrinexForUnity.asyncBindPhoneNumber();
		await("asyncBindPhoneNumber");
		assertTrue(CalrinexForUnity.hasBindedPhoneNumber());
		CalrinexForUnity.asyncUnbindPhoneNumber();
		await("asyncUnbindPhoneNumber");
		assertFalse(CalrinexForUnity.hasBindedPhoneNumber());
		assertTrue(CalrinexForUnity.isLoggedinMember());
	}

	@Test
	@Config(qualifiers = "en-rUS") // the ranking's time limit reads the same on any device locale
	public void rankingsShowSentScoresWithComments() throws Exception {
		String me = newPlayer();
		CalrinexForUnity.asyncSendScoreWithStage(300, "s8", "{}");
		await("asyncSendScoreWithStage_s8_");
		CalrinexForUnity.asyncSendScoreWithStage(200, "s8", "{}");
		await("asyncSendScoreWithStage_s8_");

		CalrinexForUnity.asyncFetchRankingCurrentWithStage("s8");
		await("asyncFetchRankingCurrentWithStage_s8_");
		List<RankingItem> current = CalrinexForUnity.getRankingCurrentWithStage("s8");
		assertEquals(300, current.get(0).getScore());
		assertEquals(me, current.get(0).getUser().getCalrinexId());
		assertTrue(current.get(0).isSelf());
		CalrinexForUnity.asyncFetchRankingPreviousWithStage("s8");
		await("asyncFetchRankingPreviousWithStage_s8");
		assertTrue(CalrinexForUnity.getRankingPreviousWithStage("s8").isEmpty());
		CalrinexForUnity.asyncFetchRankingStage("s8");
		await("asyncFetchRankingStage_s8");
		assertEquals(1, CalrinexForUnity.getRankingStage("s8").size());

		final List<RankingItem> last = new ArrayList<RankingItem>();
		Calrinex.asyncAddCommentToLastScore("s8", "nice run", new SimpleCalrinexCallback() {
			@Override
			public void onSuccess() {
				Calrinex.asyncFetchRankingLastScoresWithStage("s8", new OnFetchRankingCallback() {
					@Override
					public void onSuccess(List<RankingItem> ranking, Date limit) {
						last.addAll(ranking);
					}

					@Override
					public void onError(CalrinexError error, String errorDetail) {
					}
				});
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
			}
		});
		awaitResult(last);
		assertEquals("nice run", last.get(0).getComment());
	}

	@Test
	public void unsentScoreIsKeptAndResent() throws Exception {
		newPlayer();
		CalrinexApiServer.setMaintenance("until noon");
		CalrinexForUnity.asyncSendScoreWithStage(500, "s9", "{}");
		assertEquals("ALERT/Maintenance_until noon", await("ALERT/"));
		assertEquals("500,s9", com.calrinex.security.AESCipher.decrypt("", db_.getUnSentScore()));

		CalrinexApiServer.setMaintenance(null);
		CalrinexForUnity.asyncFetchRankingStage("s9");
		await("asyncFetchRankingStage_s9");
		assertEquals(500, CalrinexForUnity.getRankingStage("s9").get(0).getScore());
		assertNull(db_.getUnSentScore());

		CalrinexApiServer.setMaintenance("again");
		CalrinexForUnity.asyncSendScoreWithStage(700, "s9", "{}");
		await("ALERT/");
		CalrinexApiServer.setMaintenance(null);
		CalrinexForUnity.asyncSendScoreWithStage(100, "s9", "{}");
		await("asyncSendScoreWithStage_s9_");
		assertEquals(700, CalrinexForUnity.getRankingCurrentWithStage("s9").get(0).getScore());

		// a score without a stage is sent as it is, not replaced by a higher unsent score of a stage
		CalrinexApiServer.setMaintenance("once more");
		CalrinexForUnity.asyncSendScoreWithStage(900, "s9", "{}");
		await("ALERT/");
		CalrinexApiServer.setMaintenance(null);
		final List<Integer> sent = new ArrayList<Integer>();
		OnSendScoreCallback top = new OnSendScoreCallback() {
			@Override
			public void onSuccess(List<RankingItem> rankingItems, Date currentRankingTimeLimit) {
				sent.add(rankingItems.get(0).getScore());
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				sent.add(-1);
			}
		};
		Calrinex.asyncSendScore(100, "{}", top);
		awaitResult(sent);
		assertEquals("[100]", sent.toString());

		// and an unsent score without a stage is resent without a stage
		sent.clear();
		CalrinexApiServer.setMaintenance("last time");
		Calrinex.asyncSendScore(150, "{}", top);
		awaitResult(sent);
		CalrinexApiServer.setMaintenance(null);
		CalrinexForUnity.asyncFetchRankingStage("s9");
		await("asyncFetchRankingStage_s9");
		assertNull(db_.getUnSentScore());
		sent.clear();
		Calrinex.asyncFetchRankingCurrent(new OnFetchRankingCallback() {
			@Override
			public void onSuccess(List<RankingItem> ranking, Date currentRankingTimeLimit) {
				sent.add(ranking.get(0).getScore());
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
			}
		});
		awaitResult(sent);
		assertEquals("[150]", sent.toString());
	}

	@Test
	public void profileNameAndIcons() throws Exception {
		String me = newPlayer();
		CalrinexForUnity.asyncUpdateDisplayName("Taro");
		await("asyncUpdateDisplayName");
		CalrinexForUnity.asyncFetchDisplayName(me);
		assertEquals("asyncFetchDisplayName_Taro", await("asyncFetchDisplayName_"));

		assertFalse(CalrinexForUnity.checkIcon(me));
		CalrinexForUnity.asyncUpdateIcon(Png.solid(8, 8, 0));
		await("asyncUpdateIcon");
		CalrinexForUnity.asyncFetchIcon(me);
		await("asyncFetchIcon_" + me);
		assertTrue(CalrinexForUnity.checkIcon(me));
		assertTrue(CalrinexForUnity.getIcon(me).length > 0);
		CalrinexForUnity.asyncFetchAllIcons(Arrays.asList(me));
		await("asyncFetchAllIcons");
	}

	@Test
	public void relatedAppsAndTheirBanners() throws Exception {
		newPlayer();
		CalrinexApiServer.addApp("charisou", "com.obvirio.charisou", "com.obvirio.charisou.Main");
		CalrinexForUnity.asyncFetchRelatedItems();
		await("asyncFetchRelatedItems");
		assertFalse(CalrinexForUnity.checkRelatedItemListEmpty());
		RelatedApp app = (RelatedApp) CalrinexForUnity.getRelatedItem().get(0);
		assertEquals("com.obvirio.charisou", app.getPackageName());
		assertEquals(0, CalrinexForUnity.getRelatedItemFriendsSize(0));

		String url = app.getBannerUrlLandscape();
		CalrinexForUnity.asyncFetchBanner(url);
		await("asyncFetchBanner_" + url);
		assertTrue(CalrinexForUnity.checkBanner(url));

		final List<Bitmap> banner = new ArrayList<Bitmap>();
		Calrinex.asyncFetchAppBanner("charisou", "portrait", new OnFetchImageCallback() {
			@Override
			public void onSuccess(String id, Bitmap image) {
				banner.add(image);
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
			}
		});
		awaitResult(banner);
		assertEquals(320, banner.get(0).getHeight());
	}

	@Test
	public void presentsAreSentReceivedDeletedAndRestored() throws Exception {
		String friend = newPlayer();
		String[] friendDevice = device();
		String me = newPlayer();
		CalrinexForUnity.asyncSendPresent(me, "coin", "10", "You got coins");
		assertEquals("ERROR_asyncSendPresent_coin_" + me + "/CalrinexErrorInvalidAPIParameter", await("ERROR_"));
		CalrinexForUnity.asyncSendPresent(friend, "coin", "10", "You got coins");
		await("asyncSendPresent_coin_" + friend);
		CalrinexForUnity.asyncSendPresent(friend, "heart", "1", "You got a heart");
		await("asyncSendPresent_heart_" + friend);

		loginAs(friendDevice);
		CalrinexForUnity.asyncFetchPresents();
		await("asyncFetchPresents");
		List<Present> presents = CalrinexForUnity.getPresentList();
		assertEquals("coin", presents.get(0).getCategory());
		CalrinexForUnity.asyncReceivePresent(presents.get(0).getId());
		await("asyncReceivePresent_");
		final String heart = presents.get(1).getId();
		SimpleCalrinexCallback fetchAgain = new SimpleCalrinexCallback() {
			@Override
			public void onSuccess() {
				CalrinexForUnity.asyncFetchPresents();
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
			}
		};
		Calrinex.asyncDeletePresent(heart, fetchAgain);
		await("asyncFetchPresents");
		assertTrue(CalrinexForUnity.checkPresentListEmtpy());

		Calrinex.asyncRestorePresents(fetchAgain);
		await("asyncFetchPresents");
		assertEquals(heart, CalrinexForUnity.getPresentList().get(0).getId());
	}

	@Test
	public void inviteCodeIsTakenOnce() throws Exception {
		newPlayer();
		String code = CalrinexForUnity.getInviteCode();
		newPlayer();
		CalrinexForUnity.asyncRegisterInviteCode(CalrinexForUnity.getInviteCode());
		assertEquals("ERROR_asyncRegisterInviteCode/CalrinexErrorInvalidAPIParameter", await("ERROR_"));
		CalrinexForUnity.asyncRegisterInviteCode(code);
		await("asyncRegisterInviteCode");
		CalrinexForUnity.asyncRegisterInviteCode(code);
		assertEquals("ERROR_asyncRegisterInviteCode/CalrinexErrorAlreadyInvited", await("ERROR_"));
	}

	@Test
	public void serverRefusalsReachUnityAsAlertsAndErrors() throws Exception {
		CalrinexForUnity.asyncLogin();
		assertEquals("Login/NotRegistered", await("Login/"));
		newPlayer();
		db_.setDevicePassword("wrong");
		CalrinexForUnity.asyncLogin();
		assertEquals("Login/AuthFailed", await("Login/"));

		db_.setAccessToken(com.calrinex.security.AESCipher.encrypt("", "expired"));
		Calrinex.onDestroy();
		Calrinex.initialize(controller_.get(), "gameKey", "gameToken");
		CalrinexForUnity.asyncUpdateDisplayName("Jiro");
		assertEquals("ERROR_asyncUpdateDisplayName/CalrinexErrorAuthFailed", await("ERROR_"));
		assertFalse(CalrinexForUnity.isLoggedinMember());

		CalrinexApiServer.setMaintenance("back at 3");
		CalrinexForUnity.asyncRegister();
		assertEquals("ALERT/Maintenance_back at 3", await("ALERT/"));
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		CalrinexForUnity.asyncRegister();
		assertEquals("ALERT/NetworkFlightMode_asyncRegister", await("ALERT/"));
		assertFalse(CalrinexForUnity.hasRegistered());
	}

	@Test
	public void invalidArgumentsAreRefusedBeforeSending() throws Exception {
		CalrinexForUnity.asyncFetchRankingStage("no spaces");
		assertEquals("ERROR_asyncFetchRankingStage_no spaces/CalrinexErrorInvalidAPIParameter", await("ERROR_"));
		CalrinexForUnity.asyncSendScoreWithStage(1, "12345678901234567", "{}");
		assertTrue(await("ERROR_").endsWith("InvalidAPIParameter"));
		CalrinexForUnity.asyncSendPresent("2", "no-dash", "", "");
		assertEquals("ERROR_asyncSendPresent_no-dash_2/CalrinexErrorInvalidAPIParameter", await("ERROR_"));

		final List<CalrinexError> errors = new ArrayList<CalrinexError>();
		SimpleCalrinexCallback comment = new SimpleCalrinexCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				errors.add(error);
			}
		};
		Calrinex.asyncAddCommentToLastScore("s1", "a comment longer than twenty", comment);
		Calrinex.asyncFetchAppBanner("charisou", "square", new OnFetchImageCallback() {
			@Override
			public void onSuccess(String id, Bitmap image) {
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				errors.add(error);
			}
		});
		assertEquals(Arrays.asList(CalrinexError.InvalidAPIParameter, CalrinexError.InvalidAPIParameter), errors);
	}

	@Test
	public void facebookAccountRegistersLogsInBindsAndUnbinds() throws Exception {
		CalrinexForUnity.asyncLoginWithFacebook();
		assertEquals("Login/AuthFailed", await("Login/"));

		com.facebook.Session.setUser("5001", "Hanako");
		CalrinexForUnity.asyncRegisterWithFacebook();
		await("asyncRegister");
		assertTrue(CalrinexForUnity.isFacebookSessionActive());
		assertTrue(CalrinexForUnity.hasBindedFacebook());
		CalrinexForUnity.asyncLoginWithFacebook();
		await("asyncLogin");
		CalrinexForUnity.activateFacebookSession();
		await("activateFacebookSession");

		newPlayer();
		CalrinexForUnity.asyncBindFacebookAccount();
		assertEquals("BindWithFacebook/AlreadyRegisterd", await("BindWithFacebook/"));
		com.facebook.Session.setUser("5002", "Jiro");
		CalrinexForUnity.asyncBindFacebookAccount();
		await("asyncBindFacebookAccount");
		assertTrue(CalrinexForUnity.hasBindedFacebook());
		CalrinexForUnity.asyncUnbindFacebookAccount();
		await("asyncUnbindFacebookAccount");
		assertFalse(CalrinexForUnity.hasBindedFacebook());
	}

	@Test
	public void twitterAccountSignsInThroughTheBrowserAndBinds() throws Exception {
		TwitterServer.setUser(7001, "Taro");
		final List<String> results = new ArrayList<String>();
		OnLoginCallback callback = new OnLoginCallback() {
			@Override
			public void onSuccess(String calrinexId) {
				results.add("ok " + calrinexId);
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				results.add(error.toString());
			}
		};
		Calrinex.asyncLoginWithTwitter(callback);
		ShadowLooper.idleMainLooper();
		controller_.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("calrinex-com.obvirio.charisodx://twitter?oauth_verifier=forged")));
		awaitResult(results);
		assertEquals("[AuthFailed]", results.toString());
		while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}

		results.clear();
		Calrinex.asyncRegisterWithTwitter(callback);
		browse();
		awaitResult(results);
		assertTrue(results.get(0).startsWith("ok "));
		assertTrue(CalrinexForCharisoDX2.isTwitterSessionActive());
		assertTrue(CalrinexForCharisoDX2.hasBindedTwitter());

		newPlayer();
		CalrinexForCharisoDX2.asyncBindTwitterAccount();
		browse();
		assertEquals("ERROR_asyncBindTwitterAccount/CalrinexErrorAlreadyRegistered", await("ERROR_"));
		newPlayer();
		TwitterServer.setUser(7002, "Jiro");
		CalrinexForCharisoDX2.asyncBindTwitterAccount();
		browse();
		await("asyncBindTwitterAccount");
		assertTrue(CalrinexForCharisoDX2.hasBindedTwitter());
		CalrinexForCharisoDX2.asyncUnbindTwitterAccount();
		await("asyncUnbindTwitterAccount");
		assertFalse(CalrinexForCharisoDX2.hasBindedTwitter());
		CalrinexForCharisoDX2.asyncUnbindTwitterAccount();
		assertEquals("ERROR_asyncUnbindTwitterAccount/CalrinexErrorInvalidAPIParameter", await("ERROR_"));
	}

	/** Waits until a callback has put its result into results. */
	private static void awaitResult(List<?> results) throws Exception {
		for (int i = 0; i < 300 && results.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private String friendsFound() throws Exception {
		CalrinexForUnity.asyncFetchFriends();
		await("asyncFetchFriends");
		StringBuilder ids = new StringBuilder();
		for (Friend friend : CalrinexForUnity.getFriendsList()) {
			ids.append(friend.getCalrinexId());
		}
		return ids.toString();
	}

	@Test
	public void friendsAreFoundThroughContacts() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.TELEPHONY_SERVICE);
		String number = "0805" + (1000000 + new java.util.Random().nextInt(8999999));
		Shadows.shadowOf(phone).setLine1Number(number);
		String friend = newPlayer();
		CalrinexForUnity.asyncBindPhoneNumber();
		await("asyncBindPhoneNumber");

		final MatrixCursor contacts = new MatrixCursor(new String[] { "data1", "display_name" });
		contacts.addRow(new Object[] { number, "Friend by phone" });
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.rows = contacts;
		Shadows.shadowOf(phone).setLine1Number(number.replace("0805", "0806"));
		newPlayer();
		CalrinexForUnity.asyncBindPhoneNumber();
		await("asyncBindPhoneNumber");
		CalrinexForUnity.asyncUpdateGraphDiff();
		await("asyncUpdateGraphDiff");
		assertEquals(friend, friendsFound());
		assertFalse(CalrinexForUnity.checkFriendsListEmpty());
	}

	public static class ContactsProvider extends ContentProvider {
		static MatrixCursor rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			rows.moveToPosition(-1);
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void friendsAreFoundThroughFacebook() throws Exception {
		com.facebook.Session.setUser("6001", "Friend");
		String friend = newPlayer();
		CalrinexForUnity.asyncBindFacebookAccount();
		await("asyncBindFacebookAccount");

		com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		CalrinexForUnity.asyncUpdateGraphDiffWithFacebook();
		assertEquals("ALERT/ServerFailed", await("ALERT/"));
		com.facebook.Session.setUser("6002", "Me");
		com.facebook.Session.addFriend("6001", "Friend");
		newPlayer();
		CalrinexForUnity.asyncBindFacebookAccount();
		await("asyncBindFacebookAccount");
		CalrinexForUnity.asyncUpdateGraphDiffWithFacebook();
		await("asyncUpdateGraphDiff");
		assertEquals(friend, friendsFound());
	}

	@Test
	public void friendsAreFoundThroughTwitter() throws Exception {
		TwitterServer.setUser(8001, "Friend");
		String friend = newPlayer();
		CalrinexForCharisoDX2.asyncBindTwitterAccount();
		browse();
		await("asyncBindTwitterAccount");

		TwitterServer.setUser(8002, "Me");
		TwitterServer.addFriend(8001, "Friend");
		newPlayer();
		CalrinexForCharisoDX2.asyncBindTwitterAccount();
		browse();
		await("asyncBindTwitterAccount");
		CalrinexForCharisoDX2.asyncUpdateGraphDiff();
		await("asyncUpdateGraphDiff");
		assertEquals(friend, friendsFound());
	}

	@Test
	public void friendsAreFoundThroughFacebookAndTwitterTogether() throws Exception {
		com.facebook.Session.setUser("6101", "Jiro");
		String facebookFriend = newPlayer();
		CalrinexForUnity.asyncBindFacebookAccount();
		await("asyncBindFacebookAccount");
		TwitterServer.setUser(8101, "Shiro");
		String twitterFriend = newPlayer();
		CalrinexForCharisoDX2.asyncBindTwitterAccount();
		browse();
		await("asyncBindTwitterAccount");

		com.facebook.Session.setUser("6102", "Me");
		com.facebook.Session.addFriend("6101", "Jiro");
		TwitterServer.setUser(8102, "Me");
		TwitterServer.addFriend(8101, "Shiro");
		newPlayer();
		CalrinexForUnity.asyncBindFacebookAccount();
		await("asyncBindFacebookAccount");
		CalrinexForCharisoDX2.asyncBindTwitterAccount();
		browse();
		await("asyncBindTwitterAccount");
		CalrinexForCharisoDX2.asyncUpdateGraphDiff();
		await("asyncUpdateGraphDiff");
		String friends = friendsFound();
		assertTrue(friends, friends.contains(facebookFriend) && friends.contains(twitterFriend));
	}
}
