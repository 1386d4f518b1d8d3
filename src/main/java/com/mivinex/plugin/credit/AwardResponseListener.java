/*
 * Success callback for a credit-award request: on RC 0 it stores the server-reported balance as
 * the local score and drops the request from AwardCreditsCache, which matters when the request was
 * a resend from sendOfflineCredits.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.Listener;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.AwardCreditsCache;
import com.mivinex.plugin.credit.cache.LocalConfig;

import org.json.JSONObject;

class AwardResponseListener implements Listener<JSONObject> {

    private final JSONObject request;
    final CreditsManager manager;

    AwardResponseListener(CreditsManager manager, JSONObject request) {
        this.manager = manager;
        this.request = request;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		handleAwardResponse(response);
	}
	
	public void handleAwardResponse(JSONObject response) {
		Logger.debug("awardCredits", "awardCredits response==>" + response);
		// A reply without RC counts as 1, so it is logged as a failure and nothing is removed from
		// the cache; an RC of 0 with no RMS stores a score of 0, since optInt returns 0 for a
		// missing key.
		int code = response.optInt("RC", 1);
		if (code == 0) {
			int score = response.optInt("RMS");
			// 保存积分到本地
			LocalConfig.getInstance(manager.context).setScore(score);
			AwardCreditsCache.getInstance(manager.context).removeItem(request);
		} else {
			Logger.error("commitTask", "awardCredits notify fail.");
		}
		
	}

}
