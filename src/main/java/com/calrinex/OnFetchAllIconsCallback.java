package com.calrinex;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * アイコン一括取得のコールバックです。
 */
public interface OnFetchAllIconsCallback extends CalrinexCallback {
	public void onSuccess(Map<String, Bitmap> icons);
}
