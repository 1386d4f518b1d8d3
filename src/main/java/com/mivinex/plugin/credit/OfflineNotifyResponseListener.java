/*
 * Handles the reply to a resent offline download notify: RC 0 or 2 counts as handled, so the
 * returned balance is saved as the local score and the request is dropped from OfflineCache; any
 * other code is logged and the entry stays.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.OfflineCache;

import org.json.JSONObject;

class OfflineNotifyResponseListener implements Listener<JSONObject> {

    private final JSONObject request;
    final OffersManager manager;

    OfflineNotifyResponseListener(OffersManager manager, JSONObject request) {
        this.request = request;
        this.manager = manager;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleOfflineNotifyResponse(response);
	}
	
	public void handleOfflineNotifyResponse(JSONObject response) {
		Logger.debug("OffersManager", "sendOfflineNotify response==>"
				+ response);
		int code = response.optInt("RC", 1);
		// 返回码0或2时视为已处理
		if (code == 0 || code == 2) {
			// The score is written for RC 2 as well; a reply without RMS stores 0, since optInt
			// returns 0 for a missing key.
			int score = response.optInt("RMS");
			// 保存积分到本地
			LocalConfig.getInstance(manager.context).setScore(score);
			OfflineCache.getInstance(manager.context).removeItem(request);
		} else {
			Logger.error("OffersManager",
					"sendOfflineNotify notify fail.");
		}
		
	}

}
