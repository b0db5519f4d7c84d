package com.calrinex;

/**
 * Twitterログインのコールバックです。
 */
public interface OnTwitterLoginCallback extends CalrinexCallback {
	public void onSuccess(String twitterId, String calrinexId);
}
