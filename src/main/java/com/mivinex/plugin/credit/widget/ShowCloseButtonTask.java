package com.mivinex.plugin.credit.widget;

class ShowCloseButtonTask implements Runnable {
	
	final WallDialog dialog;
	
	ShowCloseButtonTask(WallDialog d) {
		dialog = d;
	}
	
	@Override
	public void run() {
		dialog.showCloseButton();
	}
}
