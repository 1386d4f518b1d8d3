/*
 * Handles the banner reply: on RC 0 it parses the APPINFO object into a DownloadAppInfo, stores it
 * on the manager, which stops onStart from asking again, and adds it to DownloadAppCache.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.DownloadAppCache;
import com.mivinex.plugin.credit.cache.DownloadAppInfoParser;

import org.json.JSONObject;

class OneAppResponseListener implements Listener<JSONObject> {
	final OffersManager manager;

	OneAppResponseListener(OffersManager manager) {
		this.manager = manager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleOneAppResponse(response);
	}

	public void handleOneAppResponse(JSONObject response) {
		Logger.debug("OffersManager", "getOneApp response==>" + response);
		int code = response.optInt("RC", 1);
		if (code == 0) {
			// optJSONObject yields null when APPINFO is absent or not an object, and that null
			// goes straight to the parser.
			JSONObject appInfo = response.optJSONObject("APPINFO");
			manager.downloadAppInfo = DownloadAppInfoParser
					.parseDownloadAppInfo(appInfo);
			DownloadAppCache.getInstance(manager.context).addApp(
					manager.downloadAppInfo);

		}

	}

}
