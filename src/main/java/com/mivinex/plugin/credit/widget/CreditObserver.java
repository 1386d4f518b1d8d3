/*
 * Keeps a TitleBar's credit label in step with the shared credit count by rewriting it as the
 * title, a line break and the new value.
 */
package com.mivinex.plugin.credit.widget;

import java.util.Observable;
import java.util.Observer;

class CreditObserver implements Observer {
	
	final TitleBar titleBar;
	
	CreditObserver(TitleBar titleBar) {
		this.titleBar = titleBar;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
		if(titleBar.creditView != null && titleBar.title != null) {
			// A null update leaves the label unchanged.
			if(data != null) {
				titleBar.creditView.setText(String.format("%s\r\n%d", titleBar.title, data));
			}
		}
	}
}
