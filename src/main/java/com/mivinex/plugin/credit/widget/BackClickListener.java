/*
 * Back button handler for a CreditDialog: steps back through the web view history, or closes the
 * dialog when no history remains.
 */
package com.mivinex.plugin.credit.widget;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	
	final CreditDialog dialog;
	
	BackClickListener(CreditDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		if(dialog.webView != null && dialog.webView.canGoBack()) {
			dialog.webView.goBack();
		} else {
			dialog.close();
		}
	}
}
