/*
 * Shows one ad as a status-bar notification built on a background thread and logs the show.
 * showNotification stores the ad in a field and starts NotificationLoader, which fetches the ad's
 * icon, builds a notification whose tap broadcasts the ad to the action from
 * AdUtils.getDownloadAction, records action type 0 through recordStats and then posts it.
 * recordStats reads the same stored ad, so it needs showNotification to have run first.
 * cancelAlarm works only on the two static alarm fields.
 */
package com.mivinex.plugin.ad.view;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.mivinex.plugin.ad.db.UserLogDao;
import com.mivinex.plugin.ad.bean.AdActionRecord;
import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.utils.AdUtils;

import java.io.IOException;
import java.io.InputStream;

public class AdNotifier
{
	private static final String TAG = AdNotifier.class.getName();
	private Context context = null;
	private AdInfo entity;
	private Bitmap iconBitmap = null;
	private AdActionRecord stats;
	private static AlarmManager alarmManager = null;
	private static PendingIntent alarmIntent = null;

	public AdNotifier(Context context)
	{
		this.context = context;
	}

	public void showNotification(AdInfo entity)
	{
		this.entity = entity;
		NotificationLoader notificationLoader = new NotificationLoader();
		notificationLoader.start();
	}

	/**
	 * Writes one AdActionRecord with the stored ad's id, the current time and the given action
	 * type; if showNotification has not set the ad, getAdId throws NullPointerException.
	 */
	public void recordStats(int actionType, Context context)
	{
		UserLogDao userLogDao = new UserLogDao(context);
		this.stats = new AdActionRecord();
		this.stats.setAdId(this.entity.getAdId());
		this.stats.setActionTime(System.currentTimeMillis());
		this.stats.setActionType(actionType);
		userLogDao.saveLog(this.stats);
	}

	/**
	 * Does nothing unless both static fields hold values.
	 */
	public static void cancelAlarm()
	{
		if ((alarmManager != null) && (alarmIntent != null)) 
		{
			alarmManager.cancel(alarmIntent);
		}
	}

	/**
	 * Keeps the icon download off the calling thread; it reads and writes the outer instance's
	 * fields directly.
	 */
	class NotificationLoader extends Thread
	{
		NotificationLoader()
		{
		}

		@Override
		public void run()
		{
			super.run();

			try 
			{
				// When the data cannot be decoded the bitmap stays null and the large icon is
				// skipped below; an IOException from the fetch or the close skips the whole
				// notification.
				InputStream iconStream = AdUtils.openUrlStream(AdNotifier.this.entity.getIconUrl());
				AdNotifier.this.iconBitmap = BitmapFactory.decodeStream(iconStream);
				if (iconStream != null)
				{
					iconStream.close();
				}
				NotificationManager notificationManager = (NotificationManager) AdNotifier.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

				Intent intent = new Intent();
				intent.setAction(AdUtils.getDownloadAction(AdNotifier.this.context));
				intent.putExtra("adinfo", AdNotifier.this.entity);

				// The ad id cast to int is both this request code and the notification id, so a
				// later notification for the same ad replaces the earlier one; FLAG_ONE_SHOT lets
				// the broadcast fire once.
				PendingIntent pendingDownload = PendingIntent.getBroadcast(AdNotifier.this.context, (int)AdNotifier.this.entity.getAdId(), intent, PendingIntent.FLAG_ONE_SHOT);

				// Without a non-empty title and a non-empty description nothing is posted and no
				// show is logged.
				if (AdNotifier.this.entity.getIconTitle() != null && !"".equals(AdNotifier.this.entity.getIconTitle()))
				{
					String title = AdNotifier.this.entity.getIconTitle();
					if (AdNotifier.this.entity.getAdDescription() != null && !"".equals(AdNotifier.this.entity.getAdDescription()))
					{
						String content = AdNotifier.this.entity.getAdDescription();
						NotificationCompat.Builder builder = new NotificationCompat.Builder(AdNotifier.this.context.getApplicationContext());

						if ((AdNotifier.this.iconBitmap != null))
						{
							builder.setLargeIcon(AdNotifier.this.iconBitmap);
						}

						// A positive value from AdUtils.nextIconNum is taken as a drawable
						// resource id; zero or negative falls back to the platform overlay
						// drawable.
						int iconResId = AdUtils.nextIconNum(AdNotifier.this.context);
						if (iconResId > 0)
						{
							builder.setSmallIcon(iconResId);
						}
						else 
						{
							builder.setSmallIcon(android.R.drawable.ic_notification_overlay);
						}

						builder.setOngoing(true);
						builder.setAutoCancel(true);
						builder.setLights(66, 149, 225);
						builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
						builder.setContentTitle(title);
						builder.setContentText(content);
						builder.setContentIntent(pendingDownload);
						// The show is logged before notify, so it is recorded even when notify
						// itself fails.
						AdNotifier.this.recordStats(0, AdNotifier.this.context);
						notificationManager.notify((int) AdNotifier.this.entity.getAdId(), builder.build());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
