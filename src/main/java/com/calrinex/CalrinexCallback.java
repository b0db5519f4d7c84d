package com.calrinex;

/**
 * 非同期処理の結果を受け取るコールバックの基底です。
 */
public interface CalrinexCallback {
	public void onError(CalrinexError error, String errorDetail);
}
