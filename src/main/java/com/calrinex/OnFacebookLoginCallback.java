package com.calrinex;

/**
 * Facebookログインのコールバックです。
 */
public interface OnFacebookLoginCallback extends CalrinexCallback {
	public void onSuccess(String facebookId, String name);
}
