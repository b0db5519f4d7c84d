package com.calrinex;

import java.util.List;

/**
 * 友達一覧取得のコールバックです。
 */
public interface OnFetchFriendsCallback extends CalrinexCallback {
	public void onSuccess(List<Friend> friends);
}
