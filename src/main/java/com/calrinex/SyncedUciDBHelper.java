package com.calrinex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * サーバーと同期済みのUCIを名前とともにSQLiteに保存します。
 */
class SyncedUciDBHelper extends SQLiteOpenHelper {

	SyncedUciDBHelper(Context context) {
		super(context, "calrinex_synced_uci.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE synced_uci (uci TEXT PRIMARY KEY, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addUci(String uci, String name) {
		ContentValues values = new ContentValues();
		values.put("uci", uci);
		values.put("name", name);
		getWritableDatabase().insertWithOnConflict("synced_uci", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Set<Uci> findAll() {
		Set<Uci> ucis = new HashSet<Uci>();
		Cursor c = getReadableDatabase().query("synced_uci", new String[] { "uci" }, null, null, null, null, null);
		while (c.moveToNext()) {
			ucis.add(new Uci(c.getString(0)));
		}
		c.close();
		return ucis;
	}

	public String getDisplayName(String uci) {
		Cursor c = getReadableDatabase().query("synced_uci", new String[] { "name" }, "uci = ?", new String[] { uci },
				null, null, null);
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	public void removeUciByType(String type) {
		getWritableDatabase().delete("synced_uci", "uci LIKE ?", new String[] { type + ":%" });
	}

	public void removeAllUci() {
		getWritableDatabase().delete("synced_uci", null, null);
	}
}
