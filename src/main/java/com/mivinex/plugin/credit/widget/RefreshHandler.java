/*
 * A handler on the thread that created it that turns message 1001 into a call of the page's
 * toRefresh JavaScript function.
 */
package com.mivinex.plugin.credit.widget;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class RefreshHandler extends Handler {
	
	final WallWebView webView;
	
	RefreshHandler(WallWebView webView) {
		super();
		this.webView = webView;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch (msg.what) {
		case 1001:
			// For arg1 2048 and arg2 50 this loads javascript:toRefresh('2048','50'); other what
			// values are ignored.
			webView.loadUrl("javascript:toRefresh('"+msg.arg1+"','"+msg.arg2+"')");
			break;
		}
	}
}
