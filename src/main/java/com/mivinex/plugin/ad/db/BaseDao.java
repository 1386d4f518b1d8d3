/*
 * Holds what the DAOs share: the table name their queries target, a descriptive name, and the
 * AdDatabase singleton, fetched with the application context.
 */
package com.mivinex.plugin.ad.db;

import android.content.ContentValues;
import android.content.Context;

class BaseDao {

	protected AdDatabase database;
	
	public String name;
	
	public String tableName;
	
	public BaseDao( Context context ,String name ,String tableName) {
		this.name = name;
		this.tableName = tableName;
		database = AdDatabase.getInstance(context.getApplicationContext());
	}
	
	public ContentValues toContentValues( Object data ) {
		return null;
	}
}
