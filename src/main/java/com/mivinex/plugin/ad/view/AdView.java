/*
 * WebView that renders ad HTML with scripting on, scrollbars and zoom off, a transparent
 * background and software layering, and routes every link the page tries to open into a
 * WebAdDialog instead of navigating. Callers attach an ad with setEntity before recordShow, which
 * logs an action for that ad's id through UserLogDao.
 */
package com.mivinex.plugin.ad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.mivinex.plugin.ad.db.UserLogDao;
import com.mivinex.plugin.ad.bean.AdActionRecord;
import com.mivinex.plugin.ad.bean.AdInfo;

@SuppressLint("NewApi")
public class AdView extends WebView
{
	private Context context = null;
	private AdInfo entity;
	private AdActionRecord record;

	public AdView(Context context)
	{
		super(context);
		this.context = context;
		disableScrollbars();
		configureSettings();
		// before API 17 page script can reach any injected object's methods by reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Page script sees this object under the name "Adview"; the class declares no methods.
			addJavascriptInterface(new AdJsInterface(), "Adview");
		}
		setWebViewClient(new AdWebViewClient());
	}

	public void setEntity(AdInfo entity)
	{
		this.entity = entity;
	}

	/**
	 * Needs setEntity first; with no ad set, getAdId throws NullPointerException.
	 */
	public void recordShow(int actionType)
	{
		UserLogDao log = new UserLogDao(this.context);
		this.record = new AdActionRecord();
		this.record.setAdId(this.entity.getAdId());
		this.record.setActionTime(System.currentTimeMillis());
		this.record.setActionType(actionType);
		log.saveLog(this.record);
	}

	private void configureSettings()
	{
		setBackgroundColor(Color.TRANSPARENT);
		// major part of the release string, e.g. "4" of "4.4.2" or "10" of "10"
		String majorRelease = Build.VERSION.RELEASE.split("\\.")[0];
		// A release whose first part is not a number makes parseInt throw, which aborts the
		// constructor.
		int majorReleaseNumber = Integer.parseInt(majorRelease);

		if (majorReleaseNumber >= 4)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}

	private void disableScrollbars()
	{
		setHorizontalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		WebSettings webSettings = getSettings();
		webSettings.setSupportZoom(false);
	}

	class AdJsInterface
	{
	}

	private class AdWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The dialog is new on each call; returning true keeps the WebView from loading a
			// non-empty URL itself, while an empty URL falls back to the default handling and the
			// dialog is never shown.
			WebAdDialog webAdDialog = new WebAdDialog(AdView.this.context, url);
			boolean result = true;

			if (!TextUtils.isEmpty(url)) 
			{
				if (!webAdDialog.isShowing())
				{
					webAdDialog.show();
				}
			}
			else
			{
				result = super.shouldOverrideUrlLoading(view, url);
			}

			return result;
		}
	}
}
