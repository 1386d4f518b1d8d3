/*
 * Failure callback for the init request sent by OffersManager; it only logs the error message and
 * does not set the initialized flag that onStart checks before sending init.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;

class InitErrorListener implements ErrorListener {
    final OffersManager manager;

    InitErrorListener(OffersManager manager) {
        this.manager = manager;
    }
	/* (non-Javadoc)
	 * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("OffersManager", "OffersManager init error : "+error.getMessage());
	}

}
