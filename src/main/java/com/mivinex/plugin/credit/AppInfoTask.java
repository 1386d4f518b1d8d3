/*
 * Runnable that builds an AppListPacket from the OffersManager context and posts it as JSON to the
 * installed-record endpoint through the shared RequestManager, tagged InstalledRequest. Replies go
 * to AppInfoResponseListener and failures to AppInfoErrorListener, both given this task so they
 * can reach the manager's context.
 */
package com.mivinex.plugin.credit;

import com.android.volley.Request.Method;
import com.mivinex.plugin.credit.network.json.ParsingJsonRequest;
import com.mivinex.plugin.credit.model.vo.AppListPacket;
import com.mivinex.plugin.credit.volley.RequestManager;

import org.json.JSONObject;

class AppInfoTask implements Runnable {
    final OffersManager manager;

    AppInfoTask(OffersManager manager) {
        this.manager = manager;
    }
	
	/**
	 * OffersManager.onStart runs this on a new thread; run returns after handing the request to
	 * RequestManager, and the outcome arrives later in the listeners.
	 */
	@Override
	public void run() {

		AppListPacket appVo = new AppListPacket(manager.context);
		JSONObject js = appVo.toJson();
		String url = "http://cw.offerwall.example/doc/service/up/installedRecord.json";

		ParsingJsonRequest jsonRequest = new ParsingJsonRequest(Method.POST,
				url, js, new AppInfoResponseListener(this),
				new AppInfoErrorListener(this));
		RequestManager requestManager = RequestManager.getInstance(manager.context);
		requestManager.addRequest(jsonRequest, "InstalledRequest");
	}

}
