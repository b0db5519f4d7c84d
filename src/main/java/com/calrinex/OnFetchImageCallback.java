package com.calrinex;

import android.graphics.Bitmap;

/**
 * アイコン・バナー画像取得のコールバックです。
 */
public interface OnFetchImageCallback extends CalrinexCallback {
	public void onSuccess(String id, Bitmap image);
}
