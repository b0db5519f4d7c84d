package com.calrinex;

/**
 * 登録・ログインのコールバックです。
 */
public interface OnLoginCallback extends CalrinexCallback {
	public void onSuccess(String calrinexId);
}
