package com.mivinex.xinhaog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 抽象出数据库管理
 */
public class DatabaseAdapter {
	private final static String TAG = DatabaseAdapter.class.getName();
	public static final String DB_NAME = "data.db"; // 数据库名称
	private static int DB_VERSION = 10;	 // 数据库版本
	public final static String TABLE_GPRS_SET = "gprs_set";			// GPRS设置表
	public final static String TABLE_TODAY_GPRS = "today_gprs";		// 当天GPRS表
	public final static String TABLE_MONTH_GPRS = "month_gprs";		// 当月GPRS表
	public final static String TABLE_APP_GPRS = "app_gprs";			// APP的GPRS流量表
	public final static String TABLE_APP_GPRS_DATE = "app_gprs_date";	// app的GPRS日期表
	public final static String TABLE_TODAY_WIFI = "today_wifi";		// 当天WIFI表
	public final static String TABLE_MONTH_WIFI = "month_wifi";		// 当月WIFI表
	public final static String TABLE_SG_ENHANCE = "xinhaog_enhance";		// 信号增强功能表
	public final static String TABLE_AD_SET = "ad_set";					// 广告和系统通知表
	public final static String TABLE_NOTIFI = "notifi";					// 自启动通知设置表
	private Context	context = null;
	public SQLiteDatabase db = null;
	private DatabaseHelper dh = null;
	
	/**
	 * 清空表操作
	 * @param table 表名
	 */
	public void clearTabel(String table)
	{
		db.delete(table, null, null);
		// Deleting rows leaves the AUTOINCREMENT counter in sqlite_sequence. Setting seq to 0
		// makes the next insert get id 1, the first row, which the update methods write. If the
		// table has no sequence entry yet, this changes nothing.
		String sql = "update sqlite_sequence set seq=0 where name=?";
		db.execSQL(sql, new Object[] { table });
	}
	
	//写到本地数据库
	public DatabaseAdapter(Context context)
	{
		// The database is opened here, so every method uses db directly until close.
		this.context = context;
		open();
	}
	
	/**
	 * 打开数据库
	 * 
	 */
	public synchronized void open()
	{   
		dh = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		try
		{
			// If the writable open throws, a read-only handle is used, so later inserts and
			// updates on this adapter fail.
			db = dh.getWritableDatabase();
		}catch(Exception e)
		{
			Log.d(TAG, "open:" +e.toString());
			db = dh.getReadableDatabase();
		}			
	}
	
	// 关闭数据库
	public void close()
	{		
		dh.close();
		db.close();
	}
	
	/**
	 * 插入日期数据
	 * @param table
	 * 			数据表名
	 * @param month
	 * 			月
	 * @param day
	 * 			日
	 * @param size
	 * 			流量
	 */
	public void insertDay(String table,int month,int day,long size)
	{
		// Always appends, so calling twice for the same month and day leaves two rows.
		ContentValues cv = new ContentValues();
		cv.put("month", month);
		cv.put("day", day);
		cv.put("size", size);
		db.insert(table, null, cv);
	}
	
	/**
	 * 更新日期数据
	 * @param table
	 * 			数据表名
	 * @param month
	 * 			月
	 * @param day
	 * 			日
	 * @param size
	 * 			流量
	 */
	public void updateDay(String table,int month,int day,long size)
	{
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put("month", month);
			cv.put("day",day);
			cv.put("size", size);
			if(cursor.moveToNext())
			{
				// Any existing row leads to an update of the first row, the one the query methods
				// read, whatever its id (3, for example, after deletes without clearTabel).
				db.update(table, cv, "id=?", new String[] { cursor.getString(cursor.getColumnIndex("id")) });
			}
			else
			{
				db.insert(table, null, cv);
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "update: " + e.getMessage());
		}
	}
	
	/**
	 * 更新历史当天GPRS数据
	 * @param table 表名
	 * @param month GPRS当天月份
	 * @param day GPRS当天日期
	 * @param recordsize 历史当天流量
	 * @param oldsize 历史启动时总流量
	 */
	public void updateTodayGprs(String table, int month,int day,long recordsize,long oldsize)
	{
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);	
			ContentValues cv = new ContentValues();
			cv.put("month", month);
			cv.put("day", day);
			cv.put("recordsize", recordsize);
			cv.put("oldsize", oldsize);
			if(cursor.moveToNext())
			{
				db.update(table, cv, "id=?", new String[] { cursor.getString(cursor.getColumnIndex("id")) });
			}
			else
			{
				db.insert(table, null, cv);
			}
			cursor.close();
		}catch (Exception e) {
			Log.d(TAG, "updateTodayWifi: " + e.getMessage());
		}	
	}
	
	/**
	 * 更新历史当天WIFI数据
	 * @param table 表名
	 * @param month WIFI当天月份
	 * @param day WIFI当天日期
	 * @param recordsize 历史当天流量
	 * @param oldsize 历史启动时总流量
	 */
	public void updateTodayWifi(String table, int month,int day,long recordsize,long oldsize)
	{
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);	
			ContentValues cv = new ContentValues();
			cv.put("month", month);
			cv.put("day", day);
			cv.put("recordsize", recordsize);
			cv.put("oldsize", oldsize);
			if(cursor.moveToNext())
			{
				db.update(table, cv, "id=?", new String[] { cursor.getString(cursor.getColumnIndex("id")) });
			}
			else
			{
				db.insert(table, null, cv);
			}
			cursor.close();
		}catch (Exception e) {
			Log.d(TAG, "updateTodayWifi: " + e.getMessage());
		}	
	}
	
	/**
	 * 插入APP流量数据
	 * @param packagename
	 * 			APP包名
	 * @param oldmonthup
	 * 			APP月上传流量
	 * @param oldmonthdown
	 * 			APP月下载流量
	 * @param monthup
	 * 			APP上传流量
	 * @param monthdown
	 * 			APP下载流量
	 * @param dayup
	 * 			APP当天上传流量
	 * @param daydown
	 * 			APP当天下载流量
	 */
	public void insertApp(String packagename,long oldmonthup,long oldmonthdown,long monthup,long monthdown,long dayup,long daydown)
	{
		// Always appends a new row, even if packagename is already stored.
		ContentValues cv = new ContentValues();
		cv.put("packagename", packagename);
		cv.put("oldmonthup", oldmonthup);
		cv.put("oldmonthdown", oldmonthdown);
		cv.put("monthup", monthup);
		cv.put("monthdown", monthdown);
		cv.put("dayup", dayup);
		cv.put("daydown", daydown);
		db.insert(TABLE_APP_GPRS, null, cv);	
	}
	
	/**
	 * 删除表中第一条记录
	 * @param table
	 * 			数据表名
	 */
	public void deleteValue(String table)
	{
		// The query has no ORDER BY, so the first row is whichever SQLite returns first. An empty
		// table or a failed query gives "", which deletes nothing.
		String id = queryString(table,"id");		
		db.delete(table, "id=?", new String[] {id});
	}
	
	/**
	 * 根据字段查询数据:字符串
	 * @return 返回查询的字符串
	 */
	public String queryString(String table,String key)
	{
		// Returns "" both for an empty table and on any error, so a stored "" cannot be told apart
		// from no data.
		String rec = "";
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			if(cursor.moveToNext())
			{
				rec = cursor.getString(cursor.getColumnIndex(key));
			}
			cursor.close();
		}catch(Exception e)
		{
			rec = "";
			Log.d(TAG,"queryString: "+e.getMessage());
		}			
		return rec;
	}
	
	/**
	 * 根据字段查询数据:整型
	 * @return 返回查询的int数据
	 */
	public int queryInt(String table,String key)
	{
		// -1 means an empty table or an error, and a stored -1 reads the same.
		int rec = -1;
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			if(cursor.moveToNext())
			{
				rec = cursor.getInt(cursor.getColumnIndex(key));
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "queryInt: " + e.getMessage());
			rec = -1;
		}			
		return rec;
	}
	
	
	/**
	 * 根据字段查询数据:长整型
	 * @return 返回查询的long数据
	 */
	public long queryLong(String table,String key)
	{
		// 0 covers an empty table, an error and a stored 0 alike.
		long rec = 0;
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			if(cursor.moveToNext())
			{
				rec = cursor.getLong(cursor.getColumnIndex(key));
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "queryInt: " + e.getMessage());
			rec = 0;
		}			
		return rec;
	}
	
	/**
	 * 根据字段查询数据:浮点型
	 * @return 返回查询的double数据
	 */
	public double queryDouble(String table,String key)
	{
		// Same 0 fallback as queryLong.
		double rec = 0;
		try
		{
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			if(cursor.moveToNext())
			{
				rec = cursor.getDouble(cursor.getColumnIndex(key));
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "queryDouble: " + e.getMessage());
			rec = 0;
		}			
		return rec;
	}
	
	/**
	 * 更新条目：字符串
	 * @param table
	 * 			更新的表名
	 * @param key
	 * 			需要更新的条目
	 * @param rec
	 * 			更新的数值
	 */
	public void update(String table,String key,String rec)
	{
		try
		{			
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put(key, rec);
			if(cursor.moveToNext())
			{
				db.update(table, cv, "id=?", new String[] { "1" });
			}
			else
			{
				// The new row holds only this column, and the others stay NULL until later
				// updates. key also serves as the null-column hack, though cv is never empty here.
				db.insert(table, key, cv);
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "update: " + e.getMessage());
		}
	}
	
	/**
	 * 更新条目：整型
	 * @param table
	 * 			更新的表名
	 * @param key
	 * 			需要更新的条目
	 * @param rec
	 * 			更新的数值
	 */
	public void update(String table,String key,int rec)
	{
		try
		{			
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put(key, rec);
			if(cursor.moveToNext())
			{
				db.update(table, cv, "id=?", new String[] { "1" });
			}
			else
			{
				db.insert(table, key, cv);
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "update: " + e.getMessage());
		}
	}
	
	/**
	 * 更新条目：长整型
	 * @param table
	 * 			更新的表名
	 * @param key
	 * 			需要更新的条目
	 * @param rec
	 * 			更新的数值
	 */
	public void update(String table,String key,long rec)
	{
		try
		{			
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put(key, rec);
			if(cursor.moveToNext())
			{
				db.update(table, cv, "id=?", new String[] { "1" });
			}
			else
			{
				db.insert(table, key, cv);
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "update: " + e.getMessage());
		}
	}
	
	/**
	 * 更新条目：浮点型
	 * @param table
	 * 			更新的表名
	 * @param key
	 * 			需要更新的条目
	 * @param rec
	 * 			更新的数值
	 */
	public void update(String table,String key,double rec)
	{
		try
		{			
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put(key, rec);
			if(cursor.moveToNext())
			{
				db.update(table, cv, "id=?", new String[] { "1" });
			}
			else
			{
				db.insert(table, key, cv);
			}
			cursor.close();
		}catch(Exception e)
		{
			Log.d(TAG, "update: " + e.getMessage());
		}
	}
	
	/**
	 * 表格结构查询
	 * @param table 数据表名
	 * @param columns 数据表结构字段名
	 * @param selection 查询条件语句
	 * @param selectionArgs 条件参数
	 * @param groupBy 分组条件
	 * @param having 分组的筛选条件
	 * @param orderBy 排列的条件选择
	 * @return 查询结果
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// Unlike the helpers above, the cursor is returned open and the caller must close it.
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}
	
	/**
	 * 判断表格是否存在
	 * @param tableName 表名
	 * @return 是否存在
	 */
	public boolean tabbleIsExist(String tableName)
	{
		boolean result = false;
		try {
			String sql = "select count(*) as c from Sqlite_master where type ='table' and name =? ";
			// A null name throws inside the try and yields false. The trimmed name is matched
			// case-sensitively against sqlite_master.
			Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
			if(cursor.moveToNext())
			{
				int count = cursor.getInt(0);
				if(count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.d(TAG, "tabbleIsExist: " + e.getMessage());
		}
		return result;
	}
}
