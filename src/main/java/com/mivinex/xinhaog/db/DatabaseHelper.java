/*
 * Creates the SQLite schema when the database file is first made and handles version upgrades.
 * onCreate runs each CREATE TABLE statement in strSql in array order, and every table gets an
 * autoincrement integer id. onUpgrade changes no schema. When the new version is higher, it
 * empties the ad settings table and resets that table's id counter.
 */
package com.mivinex.xinhaog.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库管理类，负责完成数据表的创建和更新<br>
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private final static String TAG = DatabaseHelper.class.getName();

	/**
	 * Passes a null cursor factory, so queries return the default cursor type.
	 */
	public DatabaseHelper(Context context, String name,int version) {
		super(context, name, null, version);
	}

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	// 建表SQL语句
	private String[] strSql = {
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_GPRS_SET
					+ "(id integer PRIMARY KEY AUTOINCREMENT,totalsize double,usedsize double,endday integer,autooff integer,notify integer,flowwarning integer)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_TODAY_GPRS
					+ "(id integer PRIMARY KEY AUTOINCREMENT,month integer,day integer,recordsize long,oldsize long)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_MONTH_GPRS
					+ "(id integer PRIMARY KEY AUTOINCREMENT,month integer,day integer,size long)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_APP_GPRS
					+ "(id integer PRIMARY KEY AUTOINCREMENT,packagename varchar(20),oldmonthup long,oldmonthdown long,monthup long,monthdown,dayup long,daydown long)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_APP_GPRS_DATE
					+ "(id integer PRIMARY KEY AUTOINCREMENT,month integer,day integer)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_TODAY_WIFI
					+ "(id integer PRIMARY KEY AUTOINCREMENT,month integer,day integer,recordsize long,oldsize long)",
			"CREATE TABLE " + DatabaseAdapter.TABLE_MONTH_WIFI
					+ "(id integer PRIMARY KEY AUTOINCREMENT,month integer,day integer,size long)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_SG_ENHANCE
					+ "(id integer PRIMARY KEY AUTOINCREMENT,auslevel integer,normal integer,enhance integer,open integer,notify integer,hardware integer)",
			"CREATE TABLE "
					+ DatabaseAdapter.TABLE_AD_SET
					+ "(id integer PRIMARY KEY AUTOINCREMENT,adwall integer)",
			"CREATE TABLE notify"
					+ "(id integer PRIMARY KEY AUTOINCREMENT,code integer,notify integer)" 
	};

	/**
	 * 创建数据表
	 * @param db
	 * 			数据库
	 * @param sqls
	 * 			数据库的SQL语句
	 */
	private void creatTable(SQLiteDatabase db, String[] sqls) {
		Log.d(TAG, "i=");
		// Each statement goes to execSQL in turn. A statement that throws stops the loop, so the
		// tables after it are not created.
		for (int i = 0; i < sqls.length; i++) {
			db.execSQL(sqls[i]);
			Log.d(TAG, "i=" + i);
		}
	}

	/**
	 * 
	 * onCreate(创建数据表)
	 * 
	 * @param db
	 *            数据库
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		creatTable(db, strSql);
	}
	
	/**
	 * 数据库升级
	 * @param db 数据库
	 * @param oldVersion 原来版本号
	 * @param newVersion 新的版本号
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
System.out.println("oldVersion = " + oldVersion + " newVersion = " + newVersion);
		// 强制升级
		if (newVersion > oldVersion) {
			// 升级
			db.delete(DatabaseAdapter.TABLE_AD_SET, null, null);
			// Every table uses AUTOINCREMENT, so sqlite_sequence keeps a counter row for ad_set
			// once it has had an insert. Setting seq to 0 gives the next insert id 1, the row the
			// adapter's update methods write with "id=?".
			String sql = "update sqlite_sequence set seq=0 where name='" + DatabaseAdapter.TABLE_AD_SET + "'";
			db.execSQL(sql);
		} 
	}
}
