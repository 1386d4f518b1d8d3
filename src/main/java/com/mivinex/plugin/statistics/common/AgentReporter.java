/*
 * Uploads statistics records in one POST of {"device_id", "records"} and reads the JSON answer. A
 * report_interval_time in the answer is saved to preferences named after the device id, and an RC
 * of 0 means the server accepted the records. stop can be called from another thread to abort the
 * request in flight.
 */
package com.mivinex.plugin.statistics.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统计上报：以JSON方式POST缓存的记录，并保存服务器给出的上报间隔。
 */
public class AgentReporter {

	private static final String TAG = AgentReporter.class.getName();
	private static final String URL = "http://statistics.example/statistics/agent/report.json";

	private final Context context;
	/**
	 * Volatile so that stop, running on another thread, sees the request that report is running.
	 */
	private volatile HttpPost post = null;

	public AgentReporter(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when the server took the records (RC 0).
	 */
	public boolean report(JSONArray records) {
		String deviceId = DeviceInfo.getDeviceId(context);
		try {
			JSONObject data = new JSONObject();
			data.put("device_id", deviceId);
			data.put("records", records);
			DefaultHttpClient client = new DefaultHttpClient();
			// Allows 5 s to connect and 5 s between reads. A slower server makes report return
			// false.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			post = new HttpPost(URL);
			post.setEntity(new StringEntity(data.toString(), "UTF-8"));
			JSONObject answer = new JSONObject(EntityUtils.toString(client.execute(post).getEntity()));
			String interval = answer.optString("report_interval_time");
			if (!TextUtils.isEmpty(interval)) {
				// For example, device id "abc" gives the preferences file
				// "mivinex_agent_online_setting_abc". An empty or missing interval leaves the
				// saved value unchanged.
				context.getSharedPreferences("mivinex_agent_online_setting_" + deviceId, Context.MODE_PRIVATE).edit()
						.putString("report_interval_time", interval).commit();
			}
			// A missing RC defaults to -1, so only an explicit 0 counts as success.
			return answer.optInt("RC", -1) == 0;
		} catch (Exception e) {
			// A timeout, an abort from stop, a non-JSON body or any other error ends here as
			// false, so CacheFlushThread keeps the records.
			Log.e(TAG, "report failed: " + e);
			return false;
		}
	}

	public void stop() {
		HttpPost p = post;
		if (p != null) {
			p.abort();
		}
	}
}
