package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.calrinex.unity.CalrinexForCharisoDX2;
import com.calrinex.unity.CalrinexForUnity;
import com.unity3d.player.UnityPlayer;

import example.UnityExample;
import jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity;

@RunWith(RobolectricTestRunner.class)
public class CalrinexSdkTest {
	static {
		server.StandIns.start();
	}

	private ActivityController<CharisoDx2Activity> controller_;
	private CharisoDx2Activity activity_;
	private Application app_;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		controller_ = Robolectric.buildActivity(CharisoDx2Activity.class).setup();
		activity_ = controller_.get();
		app_ = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		controller_.destroy();
	}

	static void settle() throws Exception {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			UnityExample.runStartedServices();
			Thread.sleep(20);
		}
	}

	private List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) app_.getSystemService(Context.NOTIFICATION_SERVICE);
		return Shadows.shadowOf(manager).getAllNotifications();
	}

	@Test
	public void unityBridgeInitializesRegistersPushAndLogsInAgainAMember() throws Exception {
		LocalDB db = new LocalDB(app_);
		db.setCalrinexId("7");
		db.setAccessToken(com.calrinex.security.AESCipher.encrypt("", "token7"));

		CalrinexForUnity.initialize(activity_, "gameKey", "gameToken");
		settle();

		assertTrue(Calrinex.hasInitialized());
		assertEquals("7", CalrinexForUnity.getMyCalrinexId());
		assertTrue(UnityPlayer.messages.contains("CalrinexController.RecieveCalrinexMessage(asyncLogin)"));
		assertTrue(db.getGCMRegisterId().startsWith("APA91b"));
		assertEquals("チャリ走DX", db.getAppName());
		assertEquals(com.obvirio.charisodx.R.drawable.app_icon, db.getAppIconId());
		assertEquals(CharisoDx2Activity.class, db.getAppClass());
	}

	@Test
	public void charisoBridgeInitializes() {
		CalrinexForCharisoDX2.initialize(activity_, "gameKey", "gameToken");
		assertTrue(Calrinex.hasInitialized());
		assertFalse(CalrinexForCharisoDX2.isLoggedinMember());
		assertEquals("チャリ走DX", new LocalDB(app_).getAppName());
	}

	@Test
	public void testModeAnswersFromMemoryWithFixedDeviceValues() {
		Calrinex.initialize(activity_, "gameKey", "gameToken", true, true);
		final String[] result = new String[2];
		OnLoginCallback callback = new OnLoginCallback() {
			@Override
			public void onSuccess(String calrinexId) {
				result[0] = calrinexId;
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				result[1] = error.toString();
			}
		};
		Calrinex.asyncLogin(callback);
		assertEquals("NotRegistered", result[1]);
		Calrinex.asyncRegister(callback);
		assertEquals("1", result[0]);
		assertTrue(Calrinex.isLoggedinMember());
		assertTrue(Calrinex.hasRegistered());
		Calrinex.asyncBindPhoneNumber(callback);
		assertTrue(Calrinex.hasBindedPhoneNumber());
		assertEquals(Uci.phone("09000000000"), Calrinex.getDeviceAccessor().getSelfUci());

		// presents to account 1 from a second account: each present keeps its own id
		Calrinex.getApiAccessor().asyncRegister(Uci.phone("09011112222"), "pw", false, callback);
		final StringBuilder presents = new StringBuilder();
		SimpleCalrinexCallback done = new SimpleCalrinexCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
				presents.append(error);
			}
		};
		Calrinex.asyncSendPresent("1", "coin", "1", "", done);
		Calrinex.asyncSendPresent("1", "coin", "2", "", done);
		Calrinex.asyncReceievePresent("1", done);
		Calrinex.asyncSendPresent("1", "coin", "3", "", done);
		Calrinex.asyncFetchPresents(new OnFetchPresentsCallback() {
			@Override
			public void onSuccess(List<Present> list) {
				for (Present present : list) {
					presents.append(present.getId() + "=" + present.getContent() + " ");
				}
			}

			@Override
			public void onError(CalrinexError error, String errorDetail) {
			}
		});
		assertEquals("2=2 3=3 ", presents.toString());
	}

	@Test
	public void playScoreIsKeptForTheCurrentPlayOnly() {
		CalrinexForUnity.initialize(activity_, "gameKey", "gameToken");
		CalrinexForUnity.startPlay();
		CalrinexForUnity.setScore(120);
		assertEquals(120, CalrinexForUnity.getScore());
		CalrinexForUnity.startPlay();
		assertEquals(0, CalrinexForUnity.getScore());

		ScoreManager manager = new ScoreManager();
		PlaySessionToken old = manager.startPlay();
		manager.startPlay();
		try {
			manager.putTempScore(old, 5);
			throw new AssertionError("an old play's token was taken");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void pushBecomesNotificationWhoseTapFillsParameters() throws Exception {
		CalrinexForUnity.initialize(activity_, "gameKey", "gameToken");
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", "New ranking");
		push.putExtra("c", "rnk");
		push.putExtra("s", "stage1");
		app_.sendBroadcast(push);
		settle();

		Notification notification = null;
		for (Notification posted : notifications()) {
			if ("チャリ走DX".equals(posted.extras.getString(Notification.EXTRA_TITLE))) {
				notification = posted;
			}
		}
		assertEquals("New ranking", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(UnityPlayer.messages.contains("CalrinexController.RecieveCalrinexMessage(receiveNotification)"));
		CalrinexForUnity.getNotificationParameters();

		Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(CharisoDx2Activity.class.getName(), tap.getComponent().getClassName());
		controller_.newIntent(tap);
		Map<String, String> parameters = CalrinexForUnity.getNotificationParameters();
		assertEquals("ranking", parameters.get("category"));
		assertEquals("stage1", parameters.get("stage"));
		assertEquals("New ranking", parameters.get("message"));
	}

	@Test
	public void localNotificationIsScheduledAndPostedAtItsTime() throws Exception {
		CalrinexForUnity.initialize(activity_, "gameKey", "gameToken");
		CalrinexForUnity.setLocalNotification("Come back", "2030/01/02 10:00:00");
		CalrinexForUnity.setLocalNotification("Second ride", "2030/01/03 10:00:00");

		AlarmManager am = (AlarmManager) app_.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(am).peekNextScheduledAlarm();
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2030/01/03 10:00:00").getTime(),
				alarm.getTriggerAtMs());
		alarm.operation.send();
		settle();
		assertEquals("Second ride", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		CalrinexForUnity.clearLocalNotification();
		assertEquals(null, Shadows.shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void monthlyRankingAlarmCountsMonthlyTimes() throws Exception {
		Calrinex.initialize(activity_, "gameKey", "gameToken", true, true);
		LocalDB db = new LocalDB(app_);
		db.setRankingType("monthly");
		db.setRankingNotificationTimesMonthly(1);
		db.setRankingNotificationTimesWeekly(0);
		db.setRankingTemplateStart1("A new ranking has started");
		db.setLastSendSentScoreTime(new Date());

		Intent alarm = new Intent(app_, AlarmReciever.class);
		alarm.setAction("alarm");
		alarm.putExtra("alarmType", "ranking");
		app_.sendBroadcast(alarm);
		settle();

		assertEquals("A new ranking has started", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(db.getRankingNotificationNextTime());
	}

	@Test
	public void bootRestoresRankingAlarm() throws Exception {
		Calrinex.initialize(activity_, "gameKey", "gameToken", true, true);
		Date next = new Date(System.currentTimeMillis() + 3600 * 1000L);
		AlarmReciever.addRankingAlarm(app_, next, "ranking");
		AlarmManager am = (AlarmManager) app_.getSystemService(Context.ALARM_SERVICE);
		Shadows.shadowOf(am).getScheduledAlarms().clear();

		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		boot.putExtra("alarmType", "ranking");
		new AlarmReciever().onReceive(app_, boot);

		assertEquals(next.getTime(), Shadows.shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void copyTextPutsTextOnClipboard() {
		CalrinexForUnity.initialize(activity_, "gameKey", "gameToken");
		CalrinexForUnity.copyText("invite-123");
		ShadowLooper.idleMainLooper();
		ClipboardManager cm = (ClipboardManager) app_.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
