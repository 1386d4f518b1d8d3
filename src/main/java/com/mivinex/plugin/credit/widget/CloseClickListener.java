package com.mivinex.plugin.credit.widget;

import android.view.View;

import com.mivinex.plugin.credit.core.log.Logger;

class CloseClickListener implements View.OnClickListener {
	
	final WallDialog dialog;
	
	CloseClickListener(WallDialog d) {
		dialog = d;
	}
	
	@Override
	public void onClick(View arg0) {
		Logger.log("DialogWallView", "DialogWallView showCloseButton");
		dialog.close();
	}
	
}
