/*
 * Loads every cached record, sends them all in one report, and on success removes the rows up to
 * the last loaded id. A failed report keeps every row for the next try, and an empty cache sends
 * nothing.
 */
package com.mivinex.plugin.statistics.thread;

import android.content.Context;

import com.mivinex.plugin.statistics.common.AgentCache;
import com.mivinex.plugin.statistics.common.AgentReporter;

import org.json.JSONArray;

/**
 * 发送缓存的记录，只清除服务器收下的那些。
 */
public class CacheFlushThread extends Thread {

	private final Context context;

	public CacheFlushThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		JSONArray records = AgentCache.load(context);
		if (records.length() > 0 && new AgentReporter(context).report(records)) {
			AgentCache.remove(context, records.optJSONObject(records.length() - 1).optLong("id"));
		}
	}
}
