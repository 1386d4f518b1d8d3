/*
 * Handles the credit-query reply by copying the RMS balance into LocalConfig when RC is 0, so
 * CreditsManager.queryCredits returns the server value without a call of its own.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.LocalConfig;

import org.json.JSONObject;

class QueryResponseListener implements Listener<JSONObject> {
    final OffersManager manager;

    QueryResponseListener(OffersManager manager) {
        this.manager = manager;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleQueryResponse(response);
	}
	
	public void handleQueryResponse(JSONObject response) {
		Logger.debug("OffersManager", "queryCreditPoints response==>"
				+ response);
		if (response == null) {
			return;
		}
		// A null reply was dropped above; a missing RC counts as 1 and changes nothing, while RC 0
		// without RMS sets the score to 0.
		int code = response.optInt("RC", 1);
		if (code == 0) {
			int score = response.optInt("RMS");
			// 保存积分到本地
			LocalConfig.getInstance(manager.context).setScore(score);
		}
		
	}

}
