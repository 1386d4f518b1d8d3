/*
 * Holds one installed app's usage and version fields and serializes them into a JSONObject under
 * short keys such as PKG, LCT, RNT and IST.
 */
package com.mivinex.plugin.credit.model.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机安装应用状态
 * 
 * 
 */
public class AppStatus {

	public String packageName; // 包名
	public int launchCount; // 启动次数
	public long runningTime; // 运行时间
	public long installTime; // 安装时间
	public String versionName;
	public int versionCode;

	/**
	 * Builds a fresh object on every call; if a put throws JSONException the trace is printed and
	 * the partly filled object is still returned, never null.
	 */
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("PKG", packageName);
			obj.put("LCT", launchCount);
			obj.put("RNT", runningTime);
			obj.put("IST", installTime);
			obj.put("AV", versionName);
			obj.put("AVC", versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
