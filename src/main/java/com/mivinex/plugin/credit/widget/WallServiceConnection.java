/*
 * On binding, stores the service binder in the web view as a ProgressRegistry and registers the
 * view's progress callback under the key wall, which feeds download progress into the page.
 */
package com.mivinex.plugin.credit.widget;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mivinex.plugin.credit.service.ProgressRegistry;

class WallServiceConnection implements ServiceConnection {
	
	final WallWebView webView;
	
	WallServiceConnection(WallWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		webView.wallService = (ProgressRegistry)service;
		
		try {
			webView.wallService.registerCallback("wall", webView.serviceCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
		
	}
	
}
