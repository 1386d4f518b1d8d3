/*
 * Click handler for the WallDialog close button; it logs the click, then closes the dialog, which
 * releases its title bar and web view.
 */
package com.mivinex.plugin.credit.widget;

import android.view.View;

import com.mivinex.plugin.credit.core.log.Logger;

class CloseClickListener implements View.OnClickListener {
	
	final WallDialog dialog;
	
	CloseClickListener(WallDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		Logger.log("DialogWallView", "DialogWallView showCloseButton");
		dialog.close();
	}
	
}
