/*
 * Failure callback for the credit query; it only logs the error message, leaving unchanged the
 * locally stored score that CreditsManager.queryCredits returns.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;

class QueryErrorListener implements ErrorListener {
    final OffersManager manager;

    QueryErrorListener(OffersManager manager) {
        this.manager = manager;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("OffersManager", "queryCreditPoints error :"+error.getMessage());
	}

}
