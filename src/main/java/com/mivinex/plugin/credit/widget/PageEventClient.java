/*
 * Page-load callbacks for WallWebView. The progress indicator is shown when a page starts and
 * hidden when it finishes or fails, and every link is loaded into the same view.
 */
package com.mivinex.plugin.credit.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 积分墙页面事件: 加载时显示进度, 链接在本视图打开
 */
class PageEventClient extends WebViewClient {

	final WallWebView webView;

	PageEventClient(WallWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		webView.showProgress("正在加载...", true);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		webView.hideProgress();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		webView.hideProgress();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL here and returning true keeps navigation inside this view instead of
		// handing it to another app.
		view.loadUrl(url);
		return true;
	}
}
