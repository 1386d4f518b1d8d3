/*
 * Records ad action events in the userLog table and supports an upload cycle. saveLog inserts a
 * record, and queryAll returns the rows to send. markUploaded sets action_is_upload to 1 on the
 * rows given by action_id. deleteUploaded then removes every row flagged 1.
 */
package com.mivinex.plugin.ad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivinex.plugin.ad.bean.AdActionRecord;

import java.util.List;

public class UserLogDao extends BaseDao {

	public UserLogDao(Context context) {
		super(context, "UserLogExecutor", "userLog");
	}

	@Override
	public ContentValues toContentValues(Object data) {
		// A null record also fails the instanceof check and returns null.
		if (!(data instanceof AdActionRecord)) {
			return null;
		}
		AdActionRecord actionBean = (AdActionRecord) data;

		ContentValues values = new ContentValues();

		values.put(LogTableHelper.ADID, actionBean.getAdId());
		values.put(LogTableHelper.ACTION_TIME, actionBean.getActionTime());
		values.put(LogTableHelper.ACTION_TYPE, actionBean.getActionType());
		// The flag is copied from the record; markUploaded and deleteUploaded treat 1 as sent.
		values.put(LogTableHelper.ACTION_IS_UPLOAD, actionBean.getActionIsUpload());

		return values;
	}

	public long saveLog(AdActionRecord actionBean) {
		ContentValues values = toContentValues(actionBean);
		return database.insert(tableName, values);
	}

	public Cursor queryAll() {
		Cursor cursor = database.query(tableName, null, null, null, null, null, null, null);
		// Callers get either null (no cursor, or no rows) or an open cursor on its first row,
		// which they must close.
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				return null;
			}
			return cursor;

		}

		return null;

	}

	/**
	 * Runs one update per id and sums the affected counts. Ids not in the table add 0, and an
	 * empty list returns 0 without touching the database.
	 */
	public long markUploaded(List<Integer> ids) {
		long count = 0;
		int size = ids.size();
		for (int i = 0; i < size; i++) {
			Integer id = ids.get(i);
			ContentValues values = new ContentValues();
			values.put(LogTableHelper.ACTION_IS_UPLOAD, 1);
			count += database.update(tableName, values, LogTableHelper.ACTION_ID + "=?",
					new String[] { String.valueOf(id) });
		}
		return count;
	}
	
	/**
	 * 删除已上传的log，返回删除的条数
	 */
	public long deleteUploaded() {
		if(null == database) {
			// -1 marks "no database", distinct from 0 rows deleted.
			return -1;
		}
		
		return database.delete(tableName, LogTableHelper.ACTION_IS_UPLOAD + "=?", new String[] { String.valueOf(1)});
	}

	public static class LogTableHelper {
		private static final String ADID = "adid";
		private static final String ACTION_TIME = "action_time";
		private static final String ACTION_TYPE = "action_type";
		private static final String ACTION_IS_UPLOAD = "action_is_upload";
		private static final String ACTION_ID = "action_id";
	}

	/**
	 * action_id is the autoincrement key that markUploaded matches on; adid is required on every
	 * row.
	 */
	public static String createTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(AdDatabase.Tables.LOGTABLE).append("(")
				.append(LogTableHelper.ACTION_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
				.append(LogTableHelper.ADID).append(" INTEGER NOT NULL,").append(LogTableHelper.ACTION_TIME)
				.append(" DATE,").append(LogTableHelper.ACTION_TYPE).append(" INTEGER,")
				.append(LogTableHelper.ACTION_IS_UPLOAD).append(" INTEGER").append(");");

		return builder.toString();
	}

}
