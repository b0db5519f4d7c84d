package com.calrinex;

import java.util.Date;
import java.util.List;

/**
 * ランキング取得のコールバックです。
 */
public interface OnFetchRankingCallback extends CalrinexCallback {
	public void onSuccess(List<RankingItem> ranking, Date currentRankingTimeLimit);
}
