/*
 * Static entry points called from an Activity's lifecycle. onCreate starts and binds the
 * statistics service and asks its binder to reload the report interval. onResume and onPause
 * measure how long the current page stayed in front, and onDestroy stores an end event and
 * unbinds. Each event is stored as a JSON record in AgentCache for later upload, and the page and
 * resume time are shared static state, so one page is tracked at a time.
 */
package com.mivinex.plugin.statistics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.mivinex.plugin.statistics.common.AgentCache;
import com.mivinex.plugin.statistics.service.MivinexService;
import com.mivinex.plugin.statistics.service.ServiceBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计Agent：启动并绑定统计服务，记录页面停留时长。
 */
public class MivinexAgent {

	private static final String TAG = MivinexAgent.class.getName();

	/**
	 * Class name of the page resumed last. onPause clears it, so a second pause without a resume
	 * records nothing, and a pause from a different class is ignored.
	 */
	private static String page = null;
	private static long resumeTime = 0;

	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only a ServiceBinder in this process is asked to reload; any other binder is
			// ignored.
			if (service instanceof ServiceBinder) {
				((ServiceBinder) service).reloadInterval();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public static void onCreate(Context context) {
		Intent intent = new Intent(context, MivinexService.class);
		// Starting the service as well as binding it keeps it alive after unbindService in
		// onDestroy.
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public static void onResume(Context context) {
		page = context.getClass().getName();
		resumeTime = System.currentTimeMillis();
	}

	public static void onPause(Context context) {
		if (context.getClass().getName().equals(page)) {
			// Seconds are truncated: resumed at 10,000 ms and paused at 75,500 ms gives 65,500 /
			// 1000 = 65, and the record is stamped with the resume time.
			store(context, "stay", resumeTime, (System.currentTimeMillis() - resumeTime) / 1000);
			page = null;
		}
	}

	public static void onDestroy(Context context) {
		store(context, "end", System.currentTimeMillis(), 0);
		// Must follow onCreate on the same context, because unbindService throws
		// IllegalArgumentException for a connection that was not bound there.
		context.unbindService(connection);
	}

	private static void store(Context context, String type, long time, long seconds) {
		try {
			JSONObject record = new JSONObject();
			record.put("type", type);
			record.put("page", context.getClass().getName());
			record.put("time", time);
			record.put("seconds", seconds);
			AgentCache.add(context, record);
		} catch (JSONException e) {
			// A JSON failure drops this one record after logging it.
			Log.e(TAG, "store: " + e);
		}
	}
}
