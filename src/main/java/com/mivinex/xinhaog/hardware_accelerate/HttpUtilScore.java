/*
 * Sends score changes to an HTTP endpoint and keeps a local copy of the user's score. requestAdd
 * and requestReduce build a JSON body with the IMSI, package name, score and source, then pass it
 * to getResult. getResult POSTs the body to the base URL plus the method path plus ".json" and
 * returns the response text, or "" on any failure. checkResult and checkResultUpdate read the "RC"
 * field of that text. saveScore and getScore store and read the score in the "record_score"
 * preferences, separately from the network calls.
 */
package com.mivinex.xinhaog.hardware_accelerate;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivinex.xinhaog.LogUtil;
import com.mivinex.xinhaog.SConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtilScore {

	private static final String URL = "http://statistics.example/";

	// 增加用户积分
	public static final String add = "statistics/score/add";
	// 请求扣减积分
	public static final String reduce = "statistics/score/reduce";

	private static final String TAG = HttpUtilScore.class.getName();

	/**
	 * 发送请求获得返回串
	 */
	public static String getResult(String method, JSONObject params) {
		// For the add method this gives URL + "statistics/score/add.json".
		String queryURL = URL + method + ".json";
		
		LogUtil.i(TAG, queryURL);
		LogUtil.i(TAG, params.toString());

		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		// Connecting and reading each time out after 5000 ms, so an unreachable server cannot
		// block the caller for long.
		defaultHttpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		defaultHttpClient.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 5000);
		HttpPost httpRequest = new HttpPost(queryURL);
		String result = "";

		try {
			StringEntity se = new StringEntity(params.toString(), "UTF-8");
			httpRequest.setEntity(se);
			HttpResponse httpResponse = defaultHttpClient.execute(httpRequest);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			LogUtil.e(TAG, "getResult Failed:" + e.toString());
			// A failure is logged and returned as an empty string, which both check methods treat
			// as a failed result.
			return "";
		} finally {
			// A new client is created on every call, so its connection manager is shut down on
			// every path, including the early return.
			defaultHttpClient.getConnectionManager().shutdown();
		}

		LogUtil.i(TAG, "result:" + result);
		return result;
	}

	/**
	 * 记录用户积分
	 */
	public static void saveScore(Context context, int score) {
		SharedPreferences sp = context.getSharedPreferences("record_score",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("score", score);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static int getScore(Context context) {
		SharedPreferences sp = context.getSharedPreferences("record_score",
				Context.MODE_PRIVATE);
		// Returns 0 if no score has been saved.
		int score = sp.getInt("score", 0);
		return score;

	}

	/**
	 * Returns true only when the body parses as JSON and has a non-null RC other than 0. An empty
	 * body, unparsable text, a missing RC or an RC of 0 all give false.
	 */
	public static boolean checkResult(String result) {
		if (result == null || result.equals("")) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.isNull("RC")) {
				return false;
			}
			int rc = jsonObject.getInt("RC");
			if (rc == 0) {
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
		return true;

	}

	/**
	 * Returns the RC value itself, or -1 for an empty body, unparsable text or a missing RC.
	 */
	public static int checkResultUpdate(String result) {
		if (result == null || result.equals("")) {
			return -1;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (!jsonObject.isNull("RC")) {
				return jsonObject.getInt("RC");
			}
		} catch (JSONException e) {
			return -1;
		}
		return -1;

	}

	public static String requestAdd(int score) {
		JSONObject json = new JSONObject();
		// A failed put is only printed, and the request is still sent with whatever fields were
		// added.
		try {
			json.put("IMSI", SConfig.IMSI);
			json.put("APK_NAME", SConfig.PACKAGE_NAME);
			json.put("DOWN_APK_NAME", "");
			json.put("SCORE", score);
			json.put("SOURCE", "limei");
			json.put("COMMENT", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpUtilScore.getResult(HttpUtilScore.add, json);
	}

	/**
	 * Builds the same body as requestAdd but without DOWN_APK_NAME, and sends it to the reduce
	 * path.
	 */
	public static String requestReduce(int score) {
		JSONObject json = new JSONObject();
		try {
			json.put("IMSI", SConfig.IMSI);
			json.put("APK_NAME", SConfig.PACKAGE_NAME);
			json.put("SCORE", score);
			json.put("SOURCE", "limei");
			json.put("COMMENT", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpUtilScore.getResult(HttpUtilScore.reduce, json);
	}
}
