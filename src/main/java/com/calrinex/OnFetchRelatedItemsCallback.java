package com.calrinex;

import java.util.List;

/**
 * 関連アイテム取得のコールバックです。
 */
public interface OnFetchRelatedItemsCallback extends CalrinexCallback {
	public void onSuccess(List<RelatedItem> items);
}
