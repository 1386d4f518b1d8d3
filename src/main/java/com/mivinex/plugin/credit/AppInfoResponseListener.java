/*
 * Handles the server reply to the installed-record upload posted by AppInfoTask, marking the app
 * as updated in LocalConfig when the reply carries a zero RC code.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.LocalConfig;

import org.json.JSONObject;

class AppInfoResponseListener implements Listener<JSONObject> {
	final AppInfoTask task;

	AppInfoResponseListener(AppInfoTask task) {
		this.task = task;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleAppInfoResponse(response);
	}

	/**
	 * A null reply returns before any parsing; an RC missing from the reply defaults to 1, so only
	 * an explicit 0 calls setAppUpdated(true), which reaches the context through task.manager.
	 */
	public void handleAppInfoResponse(JSONObject response) {
		Logger.debug("OffersManager", "getAppInfoTask response==>" + response);
		if (response == null) {
			return;
		}
		int code = response.optInt("RC", 1);
		if (code == 0) {
			LocalConfig.getInstance(task.manager.context).setAppUpdated(true);
		}
	}

}
