/*
 * Full-screen dialog that shows one ad's HTML body in an AdView for a set time and then closes
 * itself. onCreate checks the ad with AdUtils.shouldShow, takes the body from the first element of
 * the ad's JSON data, logs a show and posts dismissTask on the handler after the ad's showTime
 * seconds or a three-second default. Any failed check posts dismissTask at once instead.
 * dismissDialog clears pending posts before closing, and the back key is ignored, so only the
 * timer or a caller ends the dialog.
 */
package com.mivinex.plugin.ad.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.utils.AdUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenAdDialog extends AlertDialog
{
	private Context context = null;
	private AdInfo entity = null;
	private RelativeLayout contentLayout = null;
	private RelativeLayout wrapperLayout = null;
	private AdView adView = null;
	/**
	 * Handler() binds to the constructing thread's Looper, so the dialog must be built on a thread
	 * that has one; dismissTask runs there.
	 */
	private Handler handler = new Handler();
	private Runnable dismissTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (isShowing())
			{
				dismissDialog();
			}
		}
	};

	public FullScreenAdDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * The two-argument theme constructor leaves context and entity null, which makes onCreate
	 * dismiss straight away.
	 */
	public FullScreenAdDialog(Context context, AdInfo entity)
	{
		this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		this.context = context;
		this.entity = entity;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// dismiss() does nothing before show() has finished: dismiss once it has
		if ((this.entity == null) || (!AdUtils.shouldShow(this.entity))) 
		{
			this.handler.post(this.dismissTask);
			return;
		}

		String body = extractBody();
		// The check is case-sensitive: a body with "<HTML>" or a bare fragment without "<html>"
		// closes the dialog at once.
		if ((body != null) && (body.contains("<html>")))
		{
			this.contentLayout = new RelativeLayout(this.context);
			this.wrapperLayout = new RelativeLayout(this.context);
			this.contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			this.contentLayout.setGravity(Gravity.CENTER);
			this.adView = new AdView(this.context);
			this.adView.setEntity(this.entity);
			this.contentLayout.addView(this.adView);
			setContentView(this.contentLayout);
			this.adView.loadData(body, "text/html", "utf-8");
			this.adView.recordShow(0);

			// Example: showTime 5 keeps the ad up for 5000 ms; 0 or a negative value uses 3000 ms.
			long showSeconds = this.entity.getShowTime();
			long showTime;

			if (showSeconds > 0L)
			{
				showTime = showSeconds * 1000L;
			}
			else
			{
				showTime = 3000;
			}

			this.handler.postDelayed(this.dismissTask, showTime);
		}
		else
		{
			this.handler.post(this.dismissTask);
		}
	}

	private String extractBody()
	{
		JSONObject obj = null;
		if (this.entity == null)
		{
			dismissDialog();
		}
		else
		{
			try
			{
				// The ad data must be a JSON array whose first object has a string "body";
				// malformed text, an empty array or a missing key raise JSONException and the
				// method returns null.
				JSONArray arr = new JSONArray(this.entity.getAdData());
				obj = arr.getJSONObject(0);
				return obj.getString("body");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Removing dismissTask first stops a pending timer from firing after a manual close; any
	 * exception from closing is printed rather than thrown.
	 */
	public void dismissDialog()
	{
		try
		{
			if ((this.handler != null) && (this.dismissTask != null))
			{
				this.handler.removeCallbacks(this.dismissTask);
			}

			if (isShowing())
			{
				cancel();
			}

			dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empty override so the back key does not close the ad.
	 */
	@Override
	public void onBackPressed() {}
}
