/*
 * Supplies the app-list payload for ArrayPacket: each call to getAppInfo builds a new
 * InstalledAppsCollector over the packet's context and returns its JSON array.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.util.InstalledAppsCollector;

import org.json.JSONArray;

public class AppListPacket extends ArrayPacket {

	public AppListPacket(Context context) {
		super(context);
	}

	@Override
	public JSONArray getAppInfo() {
		InstalledAppsCollector collector = new InstalledAppsCollector(context);
		return collector.toJsonArray();
	}

}
