/*
 * Handles the init reply: an RC of 0 marks the SDK as initialized in LocalConfig, which stops
 * OffersManager.onStart from sending init again; any other code, including a missing RC that
 * defaults to 1, is only logged.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.LocalConfig;

import org.json.JSONObject;

class InitResponseListener implements Listener<JSONObject> {
    final OffersManager manager;

    InitResponseListener(OffersManager manager) {
        this.manager = manager;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleInitResponse(response);
	}
	
	public void handleInitResponse(JSONObject response) {
		// The debug message says success for every reply that reaches here; the RC check below
		// decides the real outcome.
		Logger.debug("OffersManager",
				"OffersManager init success.  response==>" + response);
		int code = response.optInt("RC", 1);
		if (code == 0) {
			// 保存“已初始化”标志到本地
			LocalConfig.getInstance(manager.context).setInitialized(true);
		} else {
			Logger.error("OffersManager",
					"OffersManager init fail.");
		}
		
	}

}
