/*
 * SQLite queue of statistics records, stored one JSON string per row in the table "record". Each
 * static method opens its own helper and closes it before returning, and all three synchronize on
 * the class, so adds from the agent never interleave with the flusher's loads or deletes. Rows are
 * removed up to a ceiling id, so records added after a load survive the matching remove.
 */
package com.mivinex.plugin.statistics.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计记录的缓存：每条记录以JSON存于数据库，直到服务器收下。
 */
public class AgentCache extends SQLiteOpenHelper {

	private AgentCache(Context context) {
		// Schema version 1. onCreate runs only when the database file is first created, and
		// onUpgrade is empty.
		super(context, "mivinex_agent.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static synchronized void add(Context context, JSONObject record) {
		AgentCache cache = new AgentCache(context);
		ContentValues values = new ContentValues();
		values.put("data", record.toString());
		cache.getWritableDatabase().insert("record", null, values);
		cache.close();
	}

	/**
	 * The cached records, oldest first, each with its row id as "id".
	 */
	public static synchronized JSONArray load(Context context) {
		AgentCache cache = new AgentCache(context);
		JSONArray records = new JSONArray();
		// Ordered by _id, which AUTOINCREMENT keeps increasing, so the rows come back in insertion
		// order.
		Cursor cursor = cache.getReadableDatabase().query("record", new String[] { "_id", "data" }, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				records.put(new JSONObject(cursor.getString(1)).put("id", cursor.getLong(0)));
			}
		} catch (JSONException e) {
			Log.e(AgentCache.class.getName(), "load: " + e);
		}
		cursor.close();
		cache.close();
		return records;
	}

	/**
	 * Removes the records up to the row id given.
	 */
	public static synchronized void remove(Context context, long lastId) {
		AgentCache cache = new AgentCache(context);
		// Example: load returned ids 3 to 7, then add inserted 8. remove(7) deletes rows 3 to 7
		// and keeps 8.
		cache.getWritableDatabase().delete("record", "_id <= ?", new String[] { String.valueOf(lastId) });
		cache.close();
	}
}
