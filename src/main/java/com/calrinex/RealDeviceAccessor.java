package com.calrinex;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calrinex.security.Hash;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 端末の電話番号と連絡帳からUCIと友達を作ります。
 */
class RealDeviceAccessor implements DeviceAccessor {
	private Context context;

	@Override
	public void initialize(Context context) {
		this.context = context;
	}

	@Override
	public Uci getSelfUci() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		if (number == null || number.length() == 0) {
			return null;
		}
		return Uci.phone(number);
	}

	@Override
	public Set<Uci> getUcisFromContacts() {
		Set<Uci> ucis = new HashSet<Uci>();
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(0);
				if (number != null && number.length() > 0) {
					ucis.add(Uci.phone(number));
				}
			}
			c.close();
		}
		return ucis;
	}

	@Override
	public String getDefaultPassword() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Hash.encode(context.getPackageName() + androidId);
	}

	@Override
	public Friend getFriendFromUci(Uci uci) {
		Friend f = new Friend();
		f.setDisplayName("");
		if (uci.isPhone()) {
			String number = uci.toString().substring("phone:".length());
			Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					if (c.getString(0) != null && Uci.regularizePhone(c.getString(0)).equals(number)) {
						f.setDisplayName(c.getString(1));
						break;
					}
				}
				c.close();
			}
		}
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
