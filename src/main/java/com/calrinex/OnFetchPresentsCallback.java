package com.calrinex;

import java.util.List;

/**
 * プレゼント一覧取得のコールバックです。
 */
public interface OnFetchPresentsCallback extends CalrinexCallback {
	public void onSuccess(List<Present> presents);
}
