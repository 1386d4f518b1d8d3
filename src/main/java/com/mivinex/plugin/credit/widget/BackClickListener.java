package com.mivinex.plugin.credit.widget;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	
	final CreditDialog dialog;
	
	BackClickListener(CreditDialog d) {
		dialog = d;
	}
	
	@Override
	public void onClick(View arg0) {
		if(dialog.webView != null && dialog.webView.canGoBack()) {
			dialog.webView.goBack();
		} else {
			dialog.close();
		}
	}
}
