/*
 * Web view for the wall pages with JavaScript on, zoom and scroll bars off, a CreditJsBridge
 * exposed to pages as clientInterface, and a PageEventClient for page events. It holds the
 * download service wiring: the connection stores the bound service and registers the progress
 * callback, whose reports reach the page through refreshHandler. destroy unbinds, hides any
 * progress dialog and detaches the view before the base teardown.
 */
package com.mivinex.plugin.credit.widget;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.mivinex.plugin.credit.service.ProgressCallback;
import com.mivinex.plugin.credit.service.ProgressRegistry;

@SuppressLint("NewApi")
public class WallWebView extends WebView {
	
	private ProgressDialog progressDialog = null;
	private Context context = null;
	
	/**
	 * unbindService runs in destroy only while this is true.
	 */
	boolean serviceBound = false;
	ProgressRegistry wallService = null;
	
	/**
	 * Created during construction, so it posts to the constructing thread.
	 */
	Handler refreshHandler = new RefreshHandler(this);
	
	ServiceConnection serviceConnection = new WallServiceConnection(this);
	ProgressCallback serviceCallback = new WallServiceCallback(this);

	public WallWebView(Context context) {
		super(context);
		this.context = context;
		setupWebView();
		setupLayout();
		
		addJavascriptInterface(new CreditJsBridge(this, context), "clientInterface");
		setWebViewClient(new PageEventClient(this));
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupLayout() {
		setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 0, 0));
		
		getSettings().setJavaScriptEnabled(true);
	}

	
	/**
	 * Any earlier dialog is hidden first, then a new one replaces it.
	 */
	final void showProgress(String msg, boolean cancelable) {
		hideProgress();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	
	private void setupWebView() {
		setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        getSettings().setSupportZoom(false);
	}
	
	final void hideProgress() {
		if(progressDialog !=null && progressDialog.isShowing()) {
			// The field is cleared only when the dialog was actually dismissed.
			if(!progressDialog.getContext().isRestricted()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	@Override
	public void destroy() {
		
		if(serviceConnection != null && serviceBound) {
			context.unbindService(serviceConnection);
			serviceBound = false;
		}
		
		hideProgress();
		
		removeAllViews();
        // The view removes itself from its parent before super.destroy, so the destroyed view is
        // no longer in the layout.
        ViewGroup parent = (ViewGroup) getParent();
        if(parent != null) {
            parent.removeView(this);
        }
        
        super.destroy();
	}
	
}
