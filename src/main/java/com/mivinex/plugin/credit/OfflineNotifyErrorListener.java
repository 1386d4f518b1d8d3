/*
 * Failure callback for a resent offline download notify; it only logs and removes nothing from
 * OfflineCache, so removal happens only through OfflineNotifyResponseListener.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;

class OfflineNotifyErrorListener implements ErrorListener {
    final OffersManager manager;

    OfflineNotifyErrorListener(OffersManager manager) {
        this.manager = manager;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("OffersManager", "sendOfflineNotify notify onErrorResponse.");
	}

}
