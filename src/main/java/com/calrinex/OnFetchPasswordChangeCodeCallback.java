package com.calrinex;

/**
 * パスワード変更コード取得のコールバックです。
 */
public interface OnFetchPasswordChangeCodeCallback extends CalrinexCallback {
	public void onSuccess(String code);
}
