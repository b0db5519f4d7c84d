package com.calrinex;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * テスト用: 端末の情報にアクセスせず固定値を返します。
 */
class MockDeviceAccessor implements DeviceAccessor {
	static final String SELF_NUMBER = "09000000000";
	static final String[] CONTACT_NUMBERS = { "09011111111", "09022222222" };

	@Override
	public void initialize(Context context) {
	}

	@Override
	public Uci getSelfUci() {
		return Uci.phone(SELF_NUMBER);
	}

	@Override
	public Set<Uci> getUcisFromContacts() {
		Set<Uci> ucis = new HashSet<Uci>();
		for (String number : CONTACT_NUMBERS) {
			ucis.add(Uci.phone(number));
		}
		return ucis;
	}

	@Override
	public String getDefaultPassword() {
		return "mockpassword";
	}

	@Override
	public Friend getFriendFromUci(Uci uci) {
		Friend f = new Friend();
		f.setDisplayName("mock " + uci);
		return f;
	}

	@Override
	public List<Friend> getFriendsFromUcis(Set<Uci> ucis) {
		List<Friend> friends = new ArrayList<Friend>();
		for (Uci uci : ucis) {
			friends.add(getFriendFromUci(uci));
		}
		return friends;
	}
}
