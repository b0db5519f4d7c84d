package com.calrinex;

import java.security.SecureRandom;

/**
 * 1回のプレイを表すトークンです。プレイ中のスコアはこのトークンの鍵で隠して保持します。
 */
public class PlaySessionToken {
	final int mask = new SecureRandom().nextInt();
}
