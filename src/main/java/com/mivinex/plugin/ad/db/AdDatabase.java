/*
 * Keeps one SQLite file holding the advert and userLog tables behind a process-wide singleton.
 * Each insert, update, query and delete runs inside the static LOCK, so DAO calls from different
 * threads take turns. The schema comes from the two DAOs' createTableSql methods. An upgrade drops
 * both tables and recreates them, which discards stored data.
 */
package com.mivinex.plugin.ad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//数据库
public class AdDatabase extends SQLiteOpenHelper {
	
	/**
	 * Guards both creation of the singleton and every database call below.
	 */
	public static final Object LOCK = new Object();

	private static AdDatabase instance = null;

	public static AdDatabase getInstance(Context context) {
		synchronized (LOCK) {
			// Only the first call creates the instance; contexts passed on later calls are
			// ignored.
			if(instance == null) {
				instance = new AdDatabase(context);
			}
		}
		return instance;
	}

	private AdDatabase(Context context) {
		super(context, "mivinex_databse.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AdDataDao.createTableSql());
		db.execSQL(UserLogDao.createTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops both tables and reruns onCreate, so stored ads and logs are
		// lost.
		if (oldVersion < newVersion) {
			db.execSQL("drop table if exists " + AdDatabase.Tables.ADSDATATABLE);
			db.execSQL("drop table if exists " + AdDatabase.Tables.LOGTABLE);
			onCreate(db);
		}
	}

	public long insert(String tableName, ContentValues values) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();

			return db.insert(tableName, null, values);
		}

	}

	public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			return db.update(tableName, values, whereClause, whereArgs);
		}
	}

	// 结果为空时关闭游标，但仍返回该游标
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {

		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

			if (c == null) {
				return null;
			}

			// A non-empty cursor is left on its first row, so callers can read that row right
			// away.
			if (!c.moveToFirst() && !c.isClosed()) {
				c.close();
			}
			return c;

		}
	}
	
	public int delete(String tableName, String whereClause, String[] whereArgs) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			return db.delete(tableName, whereClause, whereArgs);
		}

	}

	public static class Tables {
		public static final String ADSDATATABLE = "advert";
		public static final String LOGTABLE = "userLog";
	}
}
