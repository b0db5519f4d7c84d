package com.calrinex;

import java.util.Map;

/**
 * SNSの友達(UCIと名前)取得のコールバックです。
 */
public interface OnUpdateUciCallback extends CalrinexCallback {
	public void onSuccess(Map<Uci, String> ucis);
}
