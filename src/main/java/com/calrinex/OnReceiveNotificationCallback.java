package com.calrinex;

import java.util.Map;

/**
 * アプリ起動中に通知を受け取るコールバックです。
 */
public interface OnReceiveNotificationCallback {
	public void onReceive(String message, Map<String, String> parameters);
}
