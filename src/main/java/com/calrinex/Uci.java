package com.calrinex;

/**
 * ユーザーを特定する識別子(UCI)です。「種類:値」の形で表します。
 * 種類は device, phone, email, facebook, twitter のいずれかです。
 */
public class Uci {
	private final String type;
	private final String value;

	public Uci(String uci) {
		int colon = uci.indexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("invalid uci: " + uci);
		}
		this.type = uci.substring(0, colon);
		this.value = uci.substring(colon + 1);
	}

	public static Uci device(String deviceId) {
		return new Uci("device:" + deviceId);
	}

	public static Uci phone(String phoneNumber) {
		return new Uci("phone:" + regularizePhone(phoneNumber));
	}

	public static Uci facebook(String facebookId) {
		return new Uci("facebook:" + facebookId);
	}

	public static Uci twitter(String twitterId) {
		return new Uci("twitter:" + twitterId);
	}

	/**
	 * 電話番号を数字だけの国内形式にそろえます。(+81 90-1234-5678 -> 09012345678)
	 */
	public static String regularizePhone(String phoneNumber) {
		String digits = phoneNumber.replaceAll("[^0-9+]", "");
		if (digits.startsWith("+81")) {
			digits = "0" + digits.substring(3);
		}
		return digits.replace("+", "");
	}

	public boolean isFacebook() {
		return type.equals("facebook");
	}

	public boolean isTwitter() {
		return type.equals("twitter");
	}

	public boolean isPhone() {
		return type.equals("phone");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Uci && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
