/*
 * Volley failure callback for a credit-award request: it logs the failure and stores the posted
 * request JSON in AwardCreditsCache, from which CreditsManager.sendOfflineCredits resends it
 * later.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.AwardCreditsCache;

import org.json.JSONObject;

class AwardErrorListener implements ErrorListener {
    /**
     * The packet that was posted, kept so the cache receives exactly what was sent.
     */
    private final JSONObject request;
    final CreditsManager manager;

    AwardErrorListener(CreditsManager manager, JSONObject request) {
        this.manager = manager;
        this.request = request;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("commitTask", "awardCredits notify fail.");
		AwardCreditsCache.getInstance(manager.context).addItem(request);
	}

}
