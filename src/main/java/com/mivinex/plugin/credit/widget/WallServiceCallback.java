/*
 * Progress listener for the download service that forwards each report to the web view's
 * RefreshHandler as message 1001, with size in arg1 and percent in arg2; finish and failure
 * reports are ignored.
 */
package com.mivinex.plugin.credit.widget;

import android.os.Message;

import com.mivinex.plugin.credit.service.ProgressCallback;

class WallServiceCallback implements ProgressCallback {
	
	final WallWebView webView;
	
	WallServiceCallback(WallWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onProgress(String taskUrl, int size, int percent) {
		
		Message msg = new Message();
		msg.what = 1001;
		msg.arg1 = size;
		msg.arg2 = percent;
		
		webView.refreshHandler.sendMessage(msg);
		
	}

	@Override
	public void onFinished(String taskUrl, String localUrl) {
		
	}

	@Override
	public void onFailed(String taskUrl, String errorMessage) {
		
	}
	
}
