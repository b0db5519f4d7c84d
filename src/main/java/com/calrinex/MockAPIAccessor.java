package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * テスト用: サーバーに接続せず、メモリ上のアカウントで答えます。
 */
class MockAPIAccessor implements APIAccessor {
	private Context context;
	private final SecureRandom random = new SecureRandom();
	/** uci -> calrinexId */
	private final Map<Uci, String> accounts = new HashMap<Uci, String>();
	/** calrinexId -> password */
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> names = new HashMap<String, String>();
	private final Map<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private final Map<String, Integer> scores = new HashMap<String, Integer>();
	private final List<Present> presents = new ArrayList<Present>();
	private final List<Present> deleted = new ArrayList<Present>();
	private int sentPresents = 0;
	private final List<String> invitedBy = new ArrayList<String>();
	private List<Friend> friends = new ArrayList<Friend>();
	private List<RankingItem> ranking = new ArrayList<RankingItem>();
	private String calrinexId;

	@Override
	public void initialize(Context context, String gameKey, String gameToken) {
		this.context = context;
	}

	private void loggedIn(String id, OnLoginCallback callback) {
		calrinexId = id;
		LocalDB db = new LocalDB(context);
		db.setCalrinexId(id);
		db.setInviteCode("invite" + id);
		db.setRegistered();
		callback.onSuccess(id);
	}

	@Override
	public void asyncRegister(Uci uci, String password, boolean force, OnLoginCallback callback) {
		String id = accounts.get(uci);
		if (id != null && !force) {
			callback.onError(CalrinexError.AlreadyRegistered, "already registered");
			return;
		}
		if (id == null) {
			id = String.valueOf(passwords.size() + 1);
			accounts.put(uci, id);
		}
		passwords.put(id, password);
		loggedIn(id, callback);
	}

	@Override
	public void asyncLogin(Uci uci, String password, String changePasswordCode, OnLoginCallback callback) {
		String id = accounts.get(uci);
		if (id == null) {
			callback.onError(CalrinexError.NotRegistered, "not registered");
		} else if (changePasswordCode != null && changePasswordCode.equals(codes.remove(uci.toString()))) {
			passwords.put(id, password);
			loggedIn(id, callback);
		} else if (!password.equals(passwords.get(id))) {
			callback.onError(CalrinexError.AuthFailed, "invalid password");
		} else {
			loggedIn(id, callback);
		}
	}

	@Override
	public void addUciForLogin(Uci uci, String password, OnLoginCallback callback) {
		String id = accounts.get(uci);
		if (id != null && !id.equals(calrinexId)) {
			callback.onError(CalrinexError.AlreadyRegistered, "already binded");
			return;
		}
		accounts.put(uci, calrinexId);
		LocalDB db = new LocalDB(context);
		if (uci.isFacebook()) {
			db.setBindedFacebook(true);
		} else if (uci.isPhone()) {
			db.setBindedPhoneNumber(true);
		}
		callback.onSuccess(calrinexId);
	}

	@Override
	public void asyncUnbindUci(Uci uci, SimpleCalrinexCallback callback) {
		accounts.remove(uci);
		LocalDB db = new LocalDB(context);
		if (uci.isFacebook()) {
			db.setBindedFacebook(false);
		} else if (uci.isPhone()) {
			db.setBindedPhoneNumber(false);
		}
		callback.onSuccess();
	}

	@Override
	public void unbindFacebookAccount(SimpleCalrinexCallback callback) {
		new LocalDB(context).setBindedFacebook(false);
		callback.onSuccess();
	}

	@Override
	public void asyncVerifyPhoneNumber(String phonenumber, SimpleCalrinexCallback callback) {
		codes.put(phonenumber, String.valueOf(1000 + random.nextInt(9000)));
		new LocalDB(context).setSentPhoneNumber(phonenumber);
		callback.onSuccess();
	}

	/** 送ったことにしたSMSの確認コードです。 */
	String getSentCode(String phonenumber) {
		return codes.get(phonenumber);
	}

	@Override
	public void asyncRegisterPhoneNumberWithSecret(String code, String phonenumber, String password, boolean force,
			OnLoginCallback callback) {
		if (!code.equals(codes.get(phonenumber))) {
			callback.onError(CalrinexError.AuthFailed, "invalid code");
			return;
		}
		new LocalDB(context).setVerifiedPhoneNumber(phonenumber);
		asyncRegister(Uci.phone(phonenumber), password, force, callback);
	}

	@Override
	public void asyncFetchChangePasswordCode(Uci uci, OnFetchPasswordChangeCodeCallback callback) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(uci.toString(), code);
		callback.onSuccess(code);
	}

	@Override
	public void asyncUpdateGraph(Set<Uci> ucis, OnUpdateGrapheCallback callback) {
		List<Friend> found = new ArrayList<Friend>();
		Set<String> known = new HashSet<String>();
		for (Friend f : friends) {
			known.add(f.getCalrinexId());
		}
		for (Uci uci : ucis) {
			String id = accounts.get(uci);
			if (id != null && !id.equals(calrinexId) && known.add(id)) {
				Friend f = new Friend();
				f.setCalrinexId(id);
				f.setDisplayName(names.get(id));
				found.add(f);
			}
		}
		friends.addAll(found);
		callback.onSuccess(found);
	}

	@Override
	public void asyncFetchFriends(OnFetchFriendsCallback callback) {
		callback.onSuccess(new ArrayList<Friend>(friends));
	}

	/** The ranking of a stage: the own best score, when there is one. */
	private List<RankingItem> rankingOf(String stage) {
		ranking = new ArrayList<RankingItem>();
		Integer score = scores.get(stage == null ? "" : stage);
		if (score != null) {
			RankingItem item = new RankingItem();
			Friend self = new Friend();
			self.setCalrinexId(calrinexId);
			self.setDisplayName(names.get(calrinexId));
			item.setUser(self);
			item.setSelf(true);
			item.setRank(1);
			item.setScore(score);
			ranking.add(item);
		}
		return new ArrayList<RankingItem>(ranking);
	}

	@Override
	public void asyncFetchRanking(OnFetchRankingCallback callback) {
		callback.onSuccess(rankingOf(""), new Date());
	}

	@Override
	public void asyncFetchRanking(String scoreQueryType, OnFetchRankingCallback callback) {
		callback.onSuccess(rankingOf(""), new Date());
	}

	@Override
	public void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback) {
		callback.onSuccess(rankingOf(stage), new Date());
	}

	@Override
	public void asyncFetchRankingPeriodAndStage(String period, String stage, OnFetchRankingCallback callback) {
		callback.onSuccess(rankingOf(stage), new Date());
	}

	@Override
	public void asyncFetchRankingLastScores(String stage, OnFetchRankingCallback callback) {
		callback.onSuccess(rankingOf(stage), new Date());
	}

	@Override
	public void asyncAddCommentToLastScore(String comment, String stage, SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncSendScore(int score, String jsonStr, OnSendScoreCallback callback) {
		asyncSendScoreWithStage(score, "", jsonStr, callback);
	}

	@Override
	public void asyncSendScoreWithStage(int score, String stage, String jsonStr, OnSendScoreCallback callback) {
		Integer best = scores.get(stage);
		if (best == null || best < score) {
			scores.put(stage, score);
		}
		new LocalDB(context).setUnSentScore(null);
		callback.onSuccess(rankingOf(stage), new Date());
	}

	@Override
	public String getCalrinexId() {
		return calrinexId;
	}

	@Override
	public boolean isLoggedinMember() {
		return calrinexId != null;
	}

	@Override
	public List<Friend> getFriendsCached() {
		return friends;
	}

	@Override
	public List<RankingItem> getRankingCached() {
		return ranking;
	}

	@Override
	public void asyncUpdateDisplayName(String displayName, SimpleCalrinexCallback callback) {
		names.put(calrinexId, displayName);
		callback.onSuccess();
	}

	@Override
	public void asyncFetchDisplayName(String calrinexId, OnFetchDisplayNameCallback callback) {
		if (!passwords.containsKey(calrinexId)) {
			callback.onError(CalrinexError.ObjectNotFound, "");
			return;
		}
		callback.onSuccess(calrinexId, names.get(calrinexId));
	}

	@Override
	public void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback) {
		icons.put(calrinexId, icon);
		callback.onSuccess();
	}

	@Override
	public void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback) {
		Bitmap icon = icons.get(calrinexId);
		if (icon == null) {
			callback.onError(CalrinexError.ObjectNotFound, "");
			return;
		}
		callback.onSuccess(calrinexId, icon);
	}

	@Override
	public void asyncFetchAllIcons(List<String> calrinexIds, OnFetchAllIconsCallback callback) {
		Map<String, Bitmap> map = new HashMap<String, Bitmap>();
		for (String id : calrinexIds) {
			map.put(id, icons.get(id));
		}
		callback.onSuccess(map);
	}

	@Override
	public void asyncFetchAppBanner(String appId, String aspect, OnFetchImageCallback callback) {
		callback.onError(CalrinexError.ObjectNotFound, "");
	}

	@Override
	public void asyncFetchBanner(String url, OnFetchImageCallback callback) {
		callback.onError(CalrinexError.ObjectNotFound, "");
	}

	@Override
	public void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback) {
		callback.onSuccess(new ArrayList<RelatedItem>());
	}

	@Override
	public void asyncSendPresent(String toUserId, String category, String content, String tmpl,
			SimpleCalrinexCallback callback) {
		if (toUserId.equals(calrinexId) || !passwords.containsKey(toUserId)) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid parameter");
			return;
		}
		Present present = new Present();
		present.setId(String.valueOf(++sentPresents));
		present.setCategory(category);
		present.setContent(content);
		present.setSentAt(new Date());
		Friend from = new Friend();
		from.setCalrinexId(calrinexId);
		from.setDisplayName(names.get(calrinexId));
		present.setSentFrom(from);
		presents.add(present);
		callback.onSuccess();
	}

	@Override
	public void asyncFetchPresents(OnFetchPresentsCallback callback) {
		callback.onSuccess(new ArrayList<Present>(presents));
	}

	private boolean removePresent(String presentId, List<Present> to) {
		for (Present present : presents) {
			if (present.getId().equals(presentId)) {
				presents.remove(present);
				if (to != null) {
					to.add(present);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void asyncReceivePresent(String presentId, SimpleCalrinexCallback callback) {
		if (!removePresent(presentId, null)) {
			callback.onError(CalrinexError.ObjectNotFound, "");
			return;
		}
		callback.onSuccess();
	}

	@Override
	public void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback) {
		if (!removePresent(presentId, deleted)) {
			callback.onError(CalrinexError.ObjectNotFound, "");
			return;
		}
		callback.onSuccess();
	}

	@Override
	public void asyncRestorePresents(SimpleCalrinexCallback callback) {
		presents.addAll(deleted);
		deleted.clear();
		callback.onSuccess();
	}

	@Override
	public String getInviteCode() {
		return new LocalDB(context).getInviteCode();
	}

	@Override
	public void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback) {
		if (code.equals(getInviteCode()) || !code.startsWith("invite")) {
			callback.onError(CalrinexError.InvalidAPIParameter, "invalid parameter");
		} else if (invitedBy.contains(calrinexId)) {
			callback.onError(CalrinexError.AlreadyInvited, "already invited");
		} else {
			invitedBy.add(calrinexId);
			callback.onSuccess();
		}
	}

	@Override
	public String getIconCacheFilePath(String calrinexId) {
		return null;
	}
}
