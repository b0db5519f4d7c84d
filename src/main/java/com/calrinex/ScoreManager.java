package com.calrinex;

/**
 * プレイ中の一時スコアを保持します。メモリ上のスコアはトークンの鍵で隠し、
 * 現在のプレイのトークンでだけ読み書きできます。
 */
public class ScoreManager {
	private PlaySessionToken current;
	private int hiddenScore;

	public PlaySessionToken startPlay() {
		current = new PlaySessionToken();
		hiddenScore = current.mask;
		return current;
	}

	public void putTempScore(PlaySessionToken token, int score) {
		checkToken(token);
		hiddenScore = score ^ token.mask;
	}

	public int getTempScore(PlaySessionToken token) {
		checkToken(token);
		return hiddenScore ^ token.mask;
	}

	private void checkToken(PlaySessionToken token) {
		if (token != current) {
			throw new IllegalStateException("not the current play");
		}
	}
}
