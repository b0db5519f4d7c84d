package com.calrinex;

import android.os.Bundle;

import java.util.TimerTask;

/**
 * アプリ起動中に通知時刻が来たとき、通知をアプリに直接渡します。
 */
class ActiveAlarmTimer extends TimerTask {
	private final String message;
	private final Bundle bundle;

	ActiveAlarmTimer(String message, Bundle bundle) {
		this.message = message;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		Calrinex.onReceivedNotification(message, bundle);
	}
}
