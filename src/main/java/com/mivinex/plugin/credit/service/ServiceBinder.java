/*
 * Binder returned from onBind that lets a bound client set the service's single progress callback.
 */
package com.mivinex.plugin.credit.service;

import android.os.Binder;

/**
 * The Class ServiceBinder.
 */
class ServiceBinder extends Binder implements ProgressRegistry {
	
	final DownloadTaskService service;

	ServiceBinder(DownloadTaskService service) {
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see com.mivinex.plugin.credit.service.ProgressRegistry#registerCallback(java.lang.String, com.mivinex.plugin.credit.service.ProgressCallback)
	 */
	@Override
	public void registerCallback(String tag, ProgressCallback callback) {
		// Each registration replaces the previous callback, and onUnbind sets it back to null.
		service.progressCallback = callback;
	}
}
