/*
 * Copies the server's APPINFO keys (AID, PKG, TYPE, SCORE, MINTIME, NAME, FLEN, ICON, MD5, URL)
 * into a DownloadAppInfo with opt* getters. Missing keys become "" or 0 instead of failing, and a
 * null object gives null.
 */
package com.mivinex.plugin.credit.cache;

import com.mivinex.plugin.credit.model.vo.DownloadAppInfo;

import org.json.JSONObject;

/**
 * 解析服务器的 APPINFO
 */
public class DownloadAppInfoParser {

	public static DownloadAppInfo parseDownloadAppInfo(JSONObject js) {
		if (js == null) {
			return null;
		}
		DownloadAppInfo info = new DownloadAppInfo();
		info.aId = js.optString("AID");
		info.packageName = js.optString("PKG");
		info.type = js.optInt("TYPE");
		info.score = js.optInt("SCORE");
		info.minTime = js.optInt("MINTIME");
		info.name = js.optString("NAME");
		info.fileLen = js.optInt("FLEN");
		info.iconUrl = js.optString("ICON");
		info.md5 = js.optString("MD5");
		info.downloadUrl = js.optString("URL");
		return info;
	}
}
