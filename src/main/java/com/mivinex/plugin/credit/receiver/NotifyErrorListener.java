/*
 * Volley error callback for the install notification request: it logs the failure and keeps the
 * unsent click packet in the offline cache, reached through the receiver's saved context.
 */
package com.mivinex.plugin.credit.receiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.OfflineCache;

import org.json.JSONObject;

/**
 * The Class NotifyErrorListener.
 */
class NotifyErrorListener implements Response.ErrorListener {
	
	/** The packet. */
	private final JSONObject packet;
	
	/**
	 * Used only for its context field, which belongs to whichever broadcast the receiver handled
	 * last.
	 */
	final CreditsReceiver receiver;

	/**
	 * Instantiates a new notify error listener.
	 * @param packet
	 *            the packet
	 */
	NotifyErrorListener(CreditsReceiver receiver, JSONObject packet) {
		this.receiver = receiver;
		this.packet = packet;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error("credit_receiver",
				"CreditsReceiver notify onErrorResponse.");
		// 存储到离线缓存.
		OfflineCache cache = OfflineCache
				.getInstance(receiver.context);
		// The cached packet is the same JSON object that was sent in the request.
		cache.addItem(packet);
	}
}
