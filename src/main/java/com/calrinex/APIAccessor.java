/*
 * Declares the contract for client access to the server. Operations named async take a callback
 * instead of returning a result, while the plain getters read state held by the implementation,
 * such as the member id, the invite code and the cached friends and ranking. initialize receives
 * the Android context and the game key and token, the same kind of key and token that API's
 * unauthenticated calls send as form fields.
 */
package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Set;

/**
 * APIアクセス用のインタフェース。
 */
public interface APIAccessor {

	public void initialize(Context context, String gameKey, String gameToken);
	public void asyncRegister(Uci uci, String password, boolean force, OnLoginCallback callback);
	public void asyncLogin(Uci uci, String password, String changePasswordCode, OnLoginCallback callback);
	public void asyncUpdateGraph(Set<Uci> ucis, OnUpdateGrapheCallback callback);
	public void asyncFetchFriends(OnFetchFriendsCallback callback);
	/**
	 * This overload leaves the query type to the implementation; the next one passes
	 * scoreQueryType explicitly.
	 */
	public void asyncFetchRanking(OnFetchRankingCallback callback);
	public void asyncFetchRanking(String scoreQueryType, OnFetchRankingCallback callback);
	public void asyncSendScore(int score, String jsonStr, OnSendScoreCallback callback);
	public String getCalrinexId();
	public boolean isLoggedinMember();
	public List<Friend> getFriendsCached();
	public List<RankingItem> getRankingCached();
	public void asyncUpdateDisplayName(String displayName, SimpleCalrinexCallback callback);
	public void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback);
	public void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback);
	public void asyncFetchAllIcons(List<String> calrinexIds, OnFetchAllIconsCallback callback);
	public void asyncFetchDisplayName(String calrinexId, OnFetchDisplayNameCallback callback);
	public void asyncSendPresent(String toUserId, String category, String content, String tmpl, SimpleCalrinexCallback callback);
	public void asyncFetchPresents(OnFetchPresentsCallback callback);
	public void asyncReceivePresent(String presentId, SimpleCalrinexCallback callback);
	public void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback);
	public void asyncRestorePresents(SimpleCalrinexCallback calrinexCallback);
	
	public String getInviteCode();
	public void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback);
	public void asyncSendScoreWithStage(int score, String stage, String jsonStr, OnSendScoreCallback callback);
	public void asyncFetchAppBanner(String appId, String aspect, OnFetchImageCallback callback);
	public void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback);
	public void asyncFetchRankingLastScores(String stage, OnFetchRankingCallback callback);
	public void asyncAddCommentToLastScore(String comment, String stage, SimpleCalrinexCallback callback);
	public void asyncFetchBanner(String url, OnFetchImageCallback callback);
	public void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback);
	/**
	 * Has no async prefix, yet it still reports through a callback rather than a return value.
	 */
	public void addUciForLogin(Uci uci, String password, OnLoginCallback callback);
	public void unbindFacebookAccount(SimpleCalrinexCallback callback);
	/**
	 * The parameter order differs from API.asyncRegisterPhoneNumberWithSecret: here code and phone
	 * number come before password. No uci, game key, token or push id is passed, so the
	 * implementation has to supply them.
	 */
	public void asyncRegisterPhoneNumberWithSecret(String code,
			String phonenumber, String password, boolean force, OnLoginCallback callback);
	public void asyncVerifyPhoneNumber(String phonenumber, SimpleCalrinexCallback callback);
	public void asyncFetchChangePasswordCode(Uci uci, OnFetchPasswordChangeCodeCallback callback);
	/**
	 * Period comes before stage here, while API.fetchRankingStage takes stage first and period
	 * second; swapping them at a call site would send each value under the wrong field.
	 */
	public void asyncFetchRankingPeriodAndStage(String period,
			String stage, OnFetchRankingCallback callback);
	public void asyncUnbindUci(Uci uci, SimpleCalrinexCallback callback);
	public String getIconCacheFilePath(String calrinexId);
}
