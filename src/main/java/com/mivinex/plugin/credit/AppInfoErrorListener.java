/*
 * Receives Volley failures for the installed-record upload that AppInfoTask posts and only logs
 * the error message; unlike the success listener it sets no flag in LocalConfig.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;

class AppInfoErrorListener implements ErrorListener {

	final AppInfoTask task;

	AppInfoErrorListener(AppInfoTask task) {
		this.task = task;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.android.volley.Response.ErrorListener#onErrorResponse(com.android
	 * .volley.VolleyError)
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("OffersManager", "OffersManager getAppInfoTask upload app info error : "+error.getMessage());
	}

}
