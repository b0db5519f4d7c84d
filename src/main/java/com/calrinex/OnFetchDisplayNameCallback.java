package com.calrinex;

/**
 * 表示名取得のコールバックです。
 */
public interface OnFetchDisplayNameCallback extends CalrinexCallback {
	public void onSuccess(String calrinexId, String displayName);
}
