/*
 * Failure callback for a spend request: it logs and stores the posted packet in SpendCreditsCache,
 * from which CreditsManager.sendOfflineCredits resends it through sendSpendRequest.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.SpendCreditsCache;

import org.json.JSONObject;

class SpendErrorListener implements ErrorListener {
    private final JSONObject request;
    final CreditsManager manager;

    SpendErrorListener(CreditsManager manager, JSONObject request) {
        this.manager = manager;
        this.request = request;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("commitTask", "spendCredits notify fail.");
		SpendCreditsCache.getInstance(manager.context).addItem(request);
	}

}
