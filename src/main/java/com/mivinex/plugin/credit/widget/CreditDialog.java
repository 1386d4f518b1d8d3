/*
 * Full-screen dialog that shows a title bar with the current credit count above a web view loading
 * the given URL. onCreate sizes the window to the display, builds the views and starts the load.
 * The system back key and the title bar's back button both walk back through the web history
 * before closing. close releases the title bar and web view and marks the dialog closed, which
 * callers read through Dismissible.
 */
package com.mivinex.plugin.credit.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.mivinex.plugin.credit.CreditsManager;
import com.mivinex.plugin.credit.cache.DeviceInfo;

public class CreditDialog extends AlertDialog implements Dismissible {
	
	/**
	 * Package-visible so BackClickListener can check and navigate the history; null until onCreate
	 * runs.
	 */
	WallWebView webView = null;
	private Context context = null;
	
	private LinearLayout contentLayout = null;
	private String url = null;
	private TitleBar titleBar = null;
	private String title = null;
	private boolean closed = false;

	public CreditDialog(Context context, String url, String title) {
		super(context);
		this.context = context;
		this.url = url;
		this.title = title;
	}
	
	/**
	 * Frees resources before hiding the window; closed is set in finally so isClosed reports true
	 * even if a release step throws.
	 */
	final void close() {
		
		try {
			
			if(titleBar != null) {
				titleBar.release();
			}
			
			if(webView != null) {
				webView.destroy();
			}
			if(isShowing()) {
				cancel();
			}
			dismiss();
		} finally {
			closed = true;
		}
	}
	
	@Override
	public void closeDialog() {
		close();
	}
	
	@Override
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public void onBackPressed() {
		
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			close();
			// close has already dismissed the window; the super call then applies the default back
			// handling.
			super.onBackPressed();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		WindowManager wm = (WindowManager) context.getSystemService(
				Service.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		LayoutParams params = getWindow().getAttributes();
		// Uses the display's pixel size so the dialog covers the whole screen.
		params.height = disp.getHeight();
		params.width = disp.getWidth();
		getWindow().setAttributes(params);
		
		contentLayout = new LinearLayout(context);
		
		contentLayout.setPadding(0, 0, 0, 0);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceInfo.dpToPx(context, 50));
		
		titleBar = new TitleBar(context, 1, title);
		titleBar.setId(1);
		titleBar.setCredits(CreditsManager.getInstance(context).queryCredits());
		
		contentLayout.addView(titleBar, titleParams);
		
		LinearLayout.LayoutParams wvParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		wvParam.weight = 1;
		webView = new WallWebView(context);
		contentLayout.addView(webView, wvParam);
		
		setContentView(contentLayout);
		
		titleBar.setBackButtonListener(new BackClickListener(this));
		webView.loadUrl(url);
		
	}

}
