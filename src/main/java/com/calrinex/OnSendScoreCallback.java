package com.calrinex;

import java.util.Date;
import java.util.List;

/**
 * スコア送信のコールバックです。
 */
public interface OnSendScoreCallback extends CalrinexCallback {
	public void onSuccess(List<RankingItem> ranking, Date currentRankingTimeLimit);
}
