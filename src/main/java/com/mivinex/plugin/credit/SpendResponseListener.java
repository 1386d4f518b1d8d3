/*
 * Handles a spend reply: RC 0 saves the server-reported remaining balance as the local score and
 * removes the packet from SpendCreditsCache, which matters for resends; any other code, including
 * a missing RC read as 1, is only logged.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.SpendCreditsCache;

import org.json.JSONObject;

class SpendResponseListener implements Listener<JSONObject> {

    private final JSONObject request;
    final CreditsManager manager;

    SpendResponseListener(CreditsManager manager, JSONObject request) {
        this.manager = manager;
        this.request = request;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleSpendResponse(response);
	}

	public void handleSpendResponse(JSONObject response) {
		Logger.debug("spendCredits", "spendCredits response==>" + response);
		// The stored score is the server's RMS value, not the local score minus the points; a
		// local 100 and a spend of 30 end as whatever RMS says, or 0 if RMS is missing.
		int code = response.optInt("RC", 1);
		if (code == 0) {
			int score = response.optInt("RMS");
			// 保存积分到本地
			LocalConfig.getInstance(manager.context).setScore(score);
			SpendCreditsCache.getInstance(manager.context).removeItem(request);
		} else {
			Logger.error("commitTask", "spendCredits notify fail.");
		}
		
	}

}
