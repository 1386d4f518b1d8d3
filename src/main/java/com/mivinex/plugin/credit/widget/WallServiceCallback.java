package com.mivinex.plugin.credit.widget;

import android.os.Message;

import com.mivinex.plugin.credit.service.ProgressCallback;

class WallServiceCallback implements ProgressCallback {
	
	final WallWebView webView;
	
	WallServiceCallback(WallWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onProgress(String tag, int finishedSize, int total) {
		
		Message msg = new Message();
		msg.what = 1001;
		msg.arg1 = finishedSize;
		msg.arg2 = total;
		
		webView.refreshHandler.sendMessage(msg);
		
	}

	@Override
	public void onFinished(String tag, String localUrl) {
		
	}

	@Override
	public void onFailed(String tag, String errorMessage) {
		
	}
	
}
