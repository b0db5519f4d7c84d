package com.calrinex;

import java.util.List;

/**
 * 友達関係更新のコールバックです。
 */
public interface OnUpdateGrapheCallback extends CalrinexCallback {
	public void onSuccess(List<Friend> newFriends);
}
