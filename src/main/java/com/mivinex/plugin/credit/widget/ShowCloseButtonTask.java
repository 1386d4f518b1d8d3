/*
 * Runnable that adds the close button to a WallDialog when the posted task runs.
 */
package com.mivinex.plugin.credit.widget;

class ShowCloseButtonTask implements Runnable {
	
	final WallDialog dialog;
	
	ShowCloseButtonTask(WallDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		dialog.showCloseButton();
	}
}
