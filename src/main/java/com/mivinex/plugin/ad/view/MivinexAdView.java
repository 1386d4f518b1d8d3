/*
 * Layout hosting the banner-style ad, plus static entry points for the notification, plaque and
 * full-screen ad styles. loadAd binds to MivinexAdService, picks a random style-0 ad from
 * AdDataDao and either posts message 1 once for a single HTML body or starts AdRotationThread,
 * which posts message 1 every refreshTime seconds so the handler loads the next body; when a page
 * finishes loading, a close button is added. The service binder receives this view as its
 * listener, and onAdEvent posts message 2 to rerun loadAd on the handler's thread. The static
 * methods share the static preferences and dialogs, which prepare or a constructor must set first.
 */
package com.mivinex.plugin.ad.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivinex.plugin.ad.db.AdDataDao;
import com.mivinex.plugin.ad.download.IconDownloadTask;
import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.report.InstallReporter;
import com.mivinex.plugin.ad.service.AdListener;
import com.mivinex.plugin.ad.service.AdListenerRegistry;
import com.mivinex.plugin.ad.service.MivinexAdService;
import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MivinexAdView extends RelativeLayout implements AdListener
{
	private Context context = null;
	private AdView adView = null;
	/**
	 * Set only when the ad has more than one body; hideAd and destroy use its presence to decide
	 * whether to stop rotation.
	 */
	private AdRotationThread rotationThread;
	private JSONArray bodiesArray = null;
	/**
	 * Position in bodiesArray of the next body to load; the handler advances it after each load
	 * and the rotation thread wraps it to 0 once it passes the end.
	 */
	private int bodyIndex;
	/**
	 * stopped makes message 1 skip attaching the view; running ends the rotation loop. hideAd and
	 * destroy clear both, and loadAd resets them.
	 */
	private boolean stopped = false;
	private boolean running = true;
	private Bitmap closeIconNormal = null;
	private Bitmap closeIconPressed = null;
	private ImageView closeButton;
	private AdInfo currentEntity;
	private List<AdInfo> entities;

	/**
	 * Values for the "icon_mode" preference written by setNotifyIcon.
	 */
	public static final int NOTIFY_ICON_MODE_ORDER = 100;
	public static final int NOTIFY_ICON_MODE_RANDOM = 101;

	/**
	 * Static, so shared by every instance and the static loaders; serviceBound stops a second
	 * loadAd from binding again while a binding is held.
	 */
	public static boolean adViewAttached = false;
	public static boolean pushAdShowing = false;
	public static boolean serviceBound = false;
	public static boolean plaqueEnabled = false;
	private static AdDialog plaqueDialog;
	/**
	 * Assigned by the constructor or by prepare; before either runs they are null and the static
	 * methods that read them throw NullPointerException.
	 */
	public static SharedPreferences configPrefs;
	public static SharedPreferences phoneInfoPrefs;
	private static FullScreenAdDialog fullScreenDialog;

	public MivinexAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		configPrefs = this.context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
		phoneInfoPrefs = this.context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the mode and the ids joined by commas; for example (NOTIFY_ICON_MODE_RANDOM, 5, 7)
	 * stores 101 and "5,7", and no ids store an empty string.
	 */
	public static void setNotifyIcon(int iconShowMode, int... iconResIds)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iconResIds.length; i++)
		{
			sb.append(iconResIds[i]);
			if (i < iconResIds.length - 1)
			{
				sb.append(",");
			}
		}

		configPrefs.edit().putInt("icon_mode", iconShowMode).commit();
		configPrefs.edit().putString("icon_num", sb.toString()).commit();
	}

	public void loadAd()
	{
		try
		{
			// Resetting the index and both flags lets a reload after hideAd or destroy show ads
			// again.
			bodyIndex = 0;
			running = true;
			this.stopped = false;
			if (this.context != null)
			{
				// a reload replaces the rotation and the ad view of the last load
				if (this.rotationThread != null)
				{
					// Interrupting breaks the old thread out of its sleep, and its catch block
					// returns, so two rotations do not post messages at once.
					this.rotationThread.interrupt();
				}
				removeView(this.adView);
				this.adView = new AdView(this.context);
				Intent intent = new Intent(this.context, MivinexAdService.class);

				// Flags 0 leave out BIND_AUTO_CREATE, so the connection only comes up while the
				// service is running for another reason.
				if ((this.serviceConnection != null) && (!serviceBound))
				{
					serviceBound = this.context.bindService(intent, this.serviceConnection, 0);
				}

				// Style codes used in this class: 0 for this banner, 1 for notifications, 2 for
				// the plaque dialog, 3 for the full-screen dialog.
				entities = new AdDataDao(this.context).queryAdsByStyle(0);

				if (entities.size() > 0)
				{
					if (entities.size() == 1)
					{
						currentEntity = entities.get(0);
					}
					else
					{
						Random random = new Random();
						currentEntity = entities.get(random.nextInt(entities.size()));
					}

					if (entities != null)
					{
						adView.setEntity(this.currentEntity);

						try
						{
							// The ad data is a JSON array of objects, each with a "body"; more
							// than one body starts rotation, exactly one is loaded once through
							// the handler, and an empty array attaches nothing although the show
							// is still logged.
							bodiesArray = new JSONArray(this.currentEntity.getAdData());
							adView.recordShow(0);

							if (bodiesArray.length() > 1)
							{
								rotationThread = new AdRotationThread();
								rotationThread.start();
							}
							else if (bodiesArray.length() == 1)
							{
								handler.sendEmptyMessage(1);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Freeing the close-button bitmaps here releases their memory as soon as the view leaves
		// the window.
		if ((closeIconNormal != null) && (!closeIconNormal.isRecycled()))
		{
			closeIconNormal.recycle();
			closeIconNormal = null;
		}

		if ((closeIconPressed != null) && (!closeIconPressed.isRecycled()))
		{
			closeIconPressed.recycle();
			closeIconPressed = null;
		}
		// the close button drew those bitmaps: the next showCloseButton builds a new one
		removeView(closeButton);
		closeButton = null;

		super.onDetachedFromWindow();
	}

	/**
	 * Builds the button only once, preferring icons cached under IconDownloadTask.ICON_DIR and
	 * otherwise decoding the bundled assets while a download starts to fill the cache for later;
	 * the state background is set only when both bitmaps are available.
	 */
	public void showCloseButton()
	{
		if (closeButton == null)
		{
			closeButton = new ImageView(this.context);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideAd();
				}
			});
			closeIconNormal = AdUtils.decodeLocalBitmap(IconDownloadTask.ICON_DIR + AdUtils.getFileName("http://file.ads.example/res/icon/close_button_normal.png"));
			closeIconPressed = AdUtils.decodeLocalBitmap(IconDownloadTask.ICON_DIR + AdUtils.getFileName("http://file.ads.example/res/icon/close_button_pressed.png"));

			if (closeIconNormal == null)
			{
				try
				{
					InputStream in = this.context.getAssets().open("adp_close_button_normal.png");
					closeIconNormal = BitmapFactory.decodeStream(in);
					in.close();
					IconDownloadTask iconDownloadTask = new IconDownloadTask("http://file.ads.example/res/icon/close_button_normal.png");
					iconDownloadTask.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (closeIconPressed == null) 
			{
				try
				{
					InputStream in = this.context.getAssets().open("adp_close_button_pressed.png");
					closeIconPressed = BitmapFactory.decodeStream(in);
					in.close();
					IconDownloadTask iconDownloadTask = new IconDownloadTask("http://file.ads.example/res/icon/close_button_pressed.png");
					iconDownloadTask.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if ((closeIconNormal != null) && (closeIconPressed != null))
			{
				BitmapDrawable normalDw = new BitmapDrawable(this.closeIconNormal);
				BitmapDrawable pressedDw = new BitmapDrawable(this.closeIconPressed);
				StateListDrawable stateDw = new StateListDrawable();
				// The negated attribute matches every state except pressed, and the first matching
				// entry wins, so the normal icon shows unless the button is pressed.
				stateDw.addState(new int[] { -android.R.attr.state_pressed }, normalDw);
				stateDw.addState(new int[] { android.R.attr.state_pressed }, pressedDw);
				closeButton.setBackgroundDrawable(stateDw);
			}
		}

		// The button is a 20 dp square pinned to the right edge; removing it first matters because
		// addView throws IllegalStateException for a view that already has a parent.
		int size = AdUtils.dpToPx(this.context, 20.0F);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(size, size);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		removeView(closeButton);
		addView(closeButton, rl);
	}

	/**
	 * Clears every child and, when rotation was started, lets the thread leave its loop at the
	 * next check; a message already posted still loads its body into the detached view but does
	 * not attach it again.
	 */
	public void hideAd()
	{
		removeAllViews();
		adViewAttached = false;
		if (rotationThread != null)
		{
			running = false;
			stopped = true;
		}
	}

	/**
	 * The dialogs and serviceBound are static, so this also closes dialogs opened by the static
	 * loaders and ends a binding made by any instance.
	 */
	public void destroy()
	{
		if (plaqueDialog != null)
		{
			plaqueDialog.closeDialog();
			plaqueDialog = null;
		}

		if (fullScreenDialog != null)
		{
			fullScreenDialog.dismissDialog();
			fullScreenDialog = null;
		}

		try {
			if ((this.serviceConnection != null) && (serviceBound))
			{
				this.context.unbindService(this.serviceConnection);
				serviceBound = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		adViewAttached = false;
		removeAllViews();
		if (rotationThread != null)
		{
			running = false;
			stopped = true;
		}
	}

	/**
	 * Phone-info "status" 0 with a network: creates an InstallReporter and prefetches both close
	 * icons. Any other status with a network schedules the service alarms. Without a network
	 * nothing happens beyond loading the preferences.
	 */
	public static void prepare(Context context, boolean logEnable)
	{
		Logger.enabled = logEnable;
		try
		{
			configPrefs = context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
			phoneInfoPrefs = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);

			int registerStatus = phoneInfoPrefs.getInt("status", 0);
			if (registerStatus == 0)
			{
				boolean netOn = AdUtils.isNetworkAvailable(context);
				if (netOn)
				{
					new InstallReporter(context);
					IconDownloadTask closeNormalIconTask = new IconDownloadTask("http://file.ads.example/res/icon/close_button_normal.png");
					IconDownloadTask closePressedIconTask = new IconDownloadTask("http://file.ads.example/res/icon/close_button_pressed.png");
					closeNormalIconTask.start();
					closePressedIconTask.start();
				}
			}
			else
			{
				boolean isNetworkAvailable = AdUtils.isNetworkAvailable(context);
				if (isNetworkAvailable)
				{
					scheduleAlarms(context);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void scheduleAlarms(Context context)
	{
		AdAlarmScheduler adAlarmScheduler = new AdAlarmScheduler(context);
		adAlarmScheduler.scheduleAll();
	}

	public static void loadPushAd(Context context)
	{
		try
		{
			int registerStatus = phoneInfoPrefs.getInt("status", 0);
			// Notifications need status 1 and "adshow" equal to 1; pushAdShowing is set as soon as
			// both hold, even when no ad is found.
			boolean adShow = configPrefs.getInt("adshow", 0) == 1;
			if ((registerStatus == 1) && (adShow))
			{
				pushAdShowing = true;
				AdDataDao adDataDao = new AdDataDao(context);
				List<AdInfo> entities = adDataDao.queryAdsByStyle(1);
				if (entities.size() > 0)
				{
					AdInfo entity = null;
					if (entities.size() == 1)
					{
						entity = entities.get(0);
					}
					else
					{
						Random random = new Random();
						entity = entities.get(random.nextInt(entities.size()));
					}

					if (entity != null)
					{
						AdNotifier adNotifier = new AdNotifier(context);
						adNotifier.showNotification(entity);
					}
					else
					{
						AdNotifier.cancelAlarm();
					}
				}
				else
				{
					AdNotifier.cancelAlarm();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void loadPlaqueAd(Context context)
	{
		try
		{
			int registerStatus = phoneInfoPrefs.getInt("status", 0);
			if (registerStatus == 1)
			{
				AdDataDao adDataDao = new AdDataDao(context);
				List<AdInfo> entities = adDataDao.queryAdsByStyle(2);
				if (entities.size() > 0)
				{
					AdInfo entity = null;
					if (entities.size() == 1)
					{
						entity = entities.get(0);
					}
					else
					{
						Random random = new Random();
						entity = entities.get(random.nextInt(entities.size()));
					}

					if (entity != null)
					{
						// Kept in the static field so destroy can close it later.
						plaqueDialog = new AdDialog(context, entity);
						plaqueDialog.show();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void loadFullScreen(Context context)
	{
		try
		{
			int registerStatus = phoneInfoPrefs.getInt("status", 0);
			if (registerStatus == 1)
			{
				AdDataDao adDataDao = new AdDataDao(context);
				List<AdInfo> entities = adDataDao.queryAdsByStyle(3);
				if (entities.size() > 0)
				{
					AdInfo entity = null;
					if (entities.size() == 1)
					{
						entity = entities.get(0);
					}
					else
					{
						Random random = new Random();
						entity = entities.get(random.nextInt(entities.size()));
					}

					if (entity != null)
					{
						// Kept in the static field so destroy can dismiss it and cancel its timer.
						fullScreenDialog = new FullScreenAdDialog(context, entity);
						fullScreenDialog.show();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Built on the constructing thread, normally the UI thread, so view changes asked for by the
	 * rotation thread and the service callback run there. Message 1 attaches the ad view the first
	 * time and loads the body at bodyIndex; message 2 reloads everything.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				if (!stopped)
				{
					if (adView.getParent() == null)
					{
						addView(adView);
						adViewAttached = true;
						// The chrome client is set only on first attachment, and the close button
						// appears only once a page reports 100 percent progress.
						adView.setWebChromeClient(new WebChromeClient()
                        {
                            @Override
                            public void onProgressChanged(WebView view, int newProgress)
                            {
                                if (newProgress == 100) {
                                    showCloseButton();
                                }
                            }
                        });
					}
				}

				try
				{
					// Example with three bodies: loads go 0, 1, 2 and the index reaches 3, which
					// the rotation thread wraps back to 0; with one body it rests at 1 until
					// loadAd resets it.
					JSONObject obj = bodiesArray.getJSONObject(bodyIndex);
					String body = obj.getString("body");
					adView.loadData(body, "text/html", "utf-8");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				bodyIndex += 1;
				break;
			case 2:
				loadAd();
				break;
			}
		}
	};

	/**
	 * Type 0 posts message 2 so loadAd runs on the handler's thread rather than on the thread
	 * delivering this event; other types are ignored.
	 */
	@Override
	public void onAdEvent(int type)
	{
		switch (type)
		{
		case 0:
			handler.sendEmptyMessage(2);
			break;
		}
	}

	/**
	 * Each pass wraps bodyIndex, posts message 1 and sleeps refreshTime seconds; refreshTime 30
	 * posts every 30000 ms, while 0 makes sleep return at once so messages follow without pause.
	 */
	public class AdRotationThread extends Thread
	{
		@Override
		public void run()
		{
			while (context != null && running)
			{
				if (bodyIndex > bodiesArray.length() - 1)
				{
					bodyIndex = 0;
				}

				if (currentEntity == null)
				{
					hideAd();
				}
				else
				{
					handler.sendEmptyMessage(1);
					try
					{
						sleep(currentEntity.getRefreshTime() * 1000L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						return;
					}
				}
			}
		}
	}

	/**
	 * On connection the binder is cast to AdListenerRegistry and this view is registered as its
	 * listener, which is the route by which onAdEvent gets called.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AdListenerRegistry adListenerRegistry = (AdListenerRegistry) service;
            adListenerRegistry.setAdListener(MivinexAdView.this);
        }
    };
}
