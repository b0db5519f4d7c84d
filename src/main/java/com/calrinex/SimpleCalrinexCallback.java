package com.calrinex;

/**
 * 結果のない非同期処理のコールバックです。
 */
public interface SimpleCalrinexCallback extends CalrinexCallback {
	public void onSuccess();
}
