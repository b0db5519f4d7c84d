package com.calrinex;

/**
 * ランキングの1行を保持するクラスです。
 */
public class RankingItem {
	private int rank;
	private int score;
	private boolean friend;
	private boolean self;
	private String comment;
	private Friend user;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Friend getUser() {
		return user;
	}

	public void setUser(Friend user) {
		this.user = user;
	}
}
