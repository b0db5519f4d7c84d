package com.calrinex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * SDKが端末に保存する値です。アプリを再起動しても残ります(SharedPreferences)。
 */
class LocalDB {
	private final SharedPreferences prefs;

	LocalDB(Context context) {
		prefs = context.getSharedPreferences("calrinex", Context.MODE_PRIVATE);
	}

	public void setRegistered() {
		setRegistered(true);
	}

	public Class<?> getAppClass() {
		String name = prefs.getString("appClass", null);
		try {
			return name == null ? null : Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public void setAppClass(Class<?> appClass) {
		prefs.edit().putString("appClass", appClass.getName()).commit();
	}

	public Date getCachedRelatedItemsExpired() {
		return new Date(prefs.getLong("cachedRelatedItemsExpired", 0));
	}

	public void setCachedRelatedItemsExpired(long time) {
		prefs.edit().putLong("cachedRelatedItemsExpired", time).commit();
	}

	public String getDeviceId() {
		return prefs.getString("deviceId", null);
	}

	public void setDeviceId(String value) {
		prefs.edit().putString("deviceId", value).commit();
	}

	public String getDevicePassword() {
		return prefs.getString("devicePassword", null);
	}

	public void setDevicePassword(String value) {
		prefs.edit().putString("devicePassword", value).commit();
	}

	public String getCalrinexId() {
		return prefs.getString("calrinexId", null);
	}

	public void setCalrinexId(String value) {
		prefs.edit().putString("calrinexId", value).commit();
	}

	public String getAccessToken() {
		return prefs.getString("accessToken", null);
	}

	public void setAccessToken(String value) {
		prefs.edit().putString("accessToken", value).commit();
	}

	public String getPublicKey() {
		return prefs.getString("publicKey", null);
	}

	public void setPublicKey(String value) {
		prefs.edit().putString("publicKey", value).commit();
	}

	public String getInviteCode() {
		return prefs.getString("inviteCode", null);
	}

	public void setInviteCode(String value) {
		prefs.edit().putString("inviteCode", value).commit();
	}

	public String getGCMRegisterId() {
		return prefs.getString("gCMRegisterId", null);
	}

	public void setGCMRegisterId(String value) {
		prefs.edit().putString("gCMRegisterId", value).commit();
	}

	public String getUnSentScore() {
		return prefs.getString("unSentScore", null);
	}

	public void setUnSentScore(String value) {
		prefs.edit().putString("unSentScore", value).commit();
	}

	public String getSentPhoneNumber() {
		return prefs.getString("sentPhoneNumber", null);
	}

	public void setSentPhoneNumber(String value) {
		prefs.edit().putString("sentPhoneNumber", value).commit();
	}

	public String getVerifiedPhoneNumber() {
		return prefs.getString("verifiedPhoneNumber", null);
	}

	public void setVerifiedPhoneNumber(String value) {
		prefs.edit().putString("verifiedPhoneNumber", value).commit();
	}

	public String getCachedFacebookId() {
		return prefs.getString("cachedFacebookId", null);
	}

	public void setCachedFacebookId(String value) {
		prefs.edit().putString("cachedFacebookId", value).commit();
	}

	public String getCachedTwitterId() {
		return prefs.getString("cachedTwitterId", null);
	}

	public void setCachedTwitterId(String value) {
		prefs.edit().putString("cachedTwitterId", value).commit();
	}

	public String getTwitterAccessToken() {
		return prefs.getString("twitterAccessToken", null);
	}

	public void setTwitterAccessToken(String value) {
		prefs.edit().putString("twitterAccessToken", value).commit();
	}

	public String getTwitterAccessTokenSecret() {
		return prefs.getString("twitterAccessTokenSecret", null);
	}

	public void setTwitterAccessTokenSecret(String value) {
		prefs.edit().putString("twitterAccessTokenSecret", value).commit();
	}

	public String getCachedRelatedItems() {
		return prefs.getString("cachedRelatedItems", null);
	}

	public void setCachedRelatedItems(String value) {
		prefs.edit().putString("cachedRelatedItems", value).commit();
	}

	public int getFriendCount() {
		return prefs.getInt("friendCount", 0);
	}

	public void setFriendCount(int value) {
		prefs.edit().putInt("friendCount", value).commit();
	}

	public String getAppName() {
		return prefs.getString("appName", null);
	}

	public void setAppName(String value) {
		prefs.edit().putString("appName", value).commit();
	}

	public int getAppIconId() {
		return prefs.getInt("appIconId", 0);
	}

	public void setAppIconId(int value) {
		prefs.edit().putInt("appIconId", value).commit();
	}

	public String getRankingType() {
		return prefs.getString("rankingType", "");
	}

	public void setRankingType(String value) {
		prefs.edit().putString("rankingType", value).commit();
	}

	public int getRankingCloseDay() {
		return prefs.getInt("rankingCloseDay", 0);
	}

	public void setRankingCloseDay(int value) {
		prefs.edit().putInt("rankingCloseDay", value).commit();
	}

	public int getRankingCloseDayOfWeek() {
		return prefs.getInt("rankingCloseDayOfWeek", 0);
	}

	public void setRankingCloseDayOfWeek(int value) {
		prefs.edit().putInt("rankingCloseDayOfWeek", value).commit();
	}

	public String getRankingCloseTime() {
		return prefs.getString("rankingCloseTime", null);
	}

	public void setRankingCloseTime(String value) {
		prefs.edit().putString("rankingCloseTime", value).commit();
	}

	public int getRankingNotificationTimesDaily() {
		return prefs.getInt("rankingNotificationTimesDaily", 0);
	}

	public void setRankingNotificationTimesDaily(int value) {
		prefs.edit().putInt("rankingNotificationTimesDaily", value).commit();
	}

	public int getRankingNotificationTimesWeekly() {
		return prefs.getInt("rankingNotificationTimesWeekly", 0);
	}

	public void setRankingNotificationTimesWeekly(int value) {
		prefs.edit().putInt("rankingNotificationTimesWeekly", value).commit();
	}

	public int getRankingNotificationTimesMonthly() {
		return prefs.getInt("rankingNotificationTimesMonthly", 0);
	}

	public void setRankingNotificationTimesMonthly(int value) {
		prefs.edit().putInt("rankingNotificationTimesMonthly", value).commit();
	}

	public String getRankingTemplateStart1() {
		return prefs.getString("rankingTemplateStart1", "");
	}

	public void setRankingTemplateStart1(String value) {
		prefs.edit().putString("rankingTemplateStart1", value).commit();
	}

	public String getRankingTemplateStart2() {
		return prefs.getString("rankingTemplateStart2", "");
	}

	public void setRankingTemplateStart2(String value) {
		prefs.edit().putString("rankingTemplateStart2", value).commit();
	}

	public String getRankingRivalName() {
		return prefs.getString("rankingRivalName", "");
	}

	public void setRankingRivalName(String value) {
		prefs.edit().putString("rankingRivalName", value).commit();
	}

	public boolean hasRegistered() {
		return prefs.getBoolean("registered", false);
	}

	public void setRegistered(boolean value) {
		prefs.edit().putBoolean("registered", value).commit();
	}

	public boolean hasBindedFacebook() {
		return prefs.getBoolean("bindedFacebook", false);
	}

	public void setBindedFacebook(boolean value) {
		prefs.edit().putBoolean("bindedFacebook", value).commit();
	}

	public boolean hasBindedTwitter() {
		return prefs.getBoolean("bindedTwitter", false);
	}

	public void setBindedTwitter(boolean value) {
		prefs.edit().putBoolean("bindedTwitter", value).commit();
	}

	public boolean hasBindedPhoneNumber() {
		return prefs.getBoolean("bindedPhoneNumber", false);
	}

	public void setBindedPhoneNumber(boolean value) {
		prefs.edit().putBoolean("bindedPhoneNumber", value).commit();
	}

	public Date getLastSendSentScoreTime() {
		long time = prefs.getLong("lastSendSentScoreTime", -1);
		return time < 0 ? new Date(0) : new Date(time);
	}

	public void setLastSendSentScoreTime(Date value) {
		prefs.edit().putLong("lastSendSentScoreTime", value == null ? -1 : value.getTime()).commit();
	}

	public Date getRankingNotificationNextTime() {
		long time = prefs.getLong("rankingNotificationNextTime", -1);
		return time < 0 ? null : new Date(time);
	}

	public void setRankingNotificationNextTime(Date value) {
		prefs.edit().putLong("rankingNotificationNextTime", value == null ? -1 : value.getTime()).commit();
	}
}
