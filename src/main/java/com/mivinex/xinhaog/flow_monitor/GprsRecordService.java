/*
 * Tracks mobile-data traffic while the mobile network is connected, adding the bytes sent and
 * received since the last sample to a per-day total kept in the today_gprs table. onStart launches
 * a background thread that reads TrafficStats every 100 ms. After each window of about SLEEP_TIME
 * ms, the thread reloads the stored totals, adds the new bytes, checks the quota with checkFlow
 * and persists with saveGprs. checkFlow posts message codes to the static handler made in onStart,
 * which shows the warning or over-quota dialog. saveGprs and update move a finished day into
 * gprs_set.usedsize and month_gprs, and clear both when a billing cycle starts.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

public class GprsRecordService extends Service{
	private static final String TAG = GprsRecordService.class.getName();
	
	public static final String startAction = "com.mivinex.xinhaog.gprs_service";
	
	//流量提醒
	public static final int HANDLER_FLOW_WARNING = 101;
	/**
	 * Set once the warning message is posted, so the warning appears at most once per sampling
	 * session; onStart resets it to false when it starts a new thread.
	 */
	public static boolean hadFlowWarning;
	
	//流量超过
	public static final int HANDLER_FLOW_OVER = 102;
	public static boolean hadFlowOver;
	
	//已启动
	public static boolean hadStartGprs = false;
	//上次记录时Tx和Rx的总字节数
	public static long oldGprsSize;
	//当天累计的移动流量
	public static long recordGprsSize;
	//采样的时间频率
	public static long SLEEP_TIME = 2000;
	/**
	 * Assigned in onCreate and used by showFlowWarning and showFlowOver to build dialogs, so those
	 * only work after the service has been created.
	 */
	private static Context context;
	/**
	 * Created in onStart and null before then, which checkFlow tests before posting.
	 */
	public static Handler handler;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		Log.d(TAG, "onCreate");
	}

	/**
	 * Sampling starts only when the mobile network is CONNECTED and hadStartGprs is false, so
	 * repeated starts from connectivity broadcasts do nothing while a thread runs; a null
	 * NetworkInfo skips everything.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State GprsState = mobileInfo == null ? null : mobileInfo.getState();
		
		if(null != GprsState)
			if(NetworkInfo.State.CONNECTED == GprsState && !hadStartGprs)
			{
				Log.d(TAG, "Gprs已打开");
				hadStartGprs = true;
				hadFlowWarning = false;
				hadFlowOver = false;
				
				// Built on onStart's thread, so the dialogs are created on the thread owning this
				// Looper; the sampling thread only sends message codes.
				handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						
						switch(msg.what)
						{
							case HANDLER_FLOW_WARNING:
								showFlowWarning();
								break;
							case HANDLER_FLOW_OVER:
								showFlowOver();
								break;
						}
					}
				};
				
				Thread thread=new Thread(){
					@Override
					public void run() {
						
						// Holds the previous counter reading across windows; starting at -1 means
						// the first reading can never look like a drop.
						long RxBytes = -1L;
						while(hadStartGprs)
						{
							long bytes = 0;
							long allTime = 0;
							// Polls every 100 ms while allTime is at most SLEEP_TIME, so with 2000
							// it reads 21 times (allTime 0 to 2000) and keeps only the last
							// reading in bytes.
							while(allTime <= SLEEP_TIME)
							{
								//系统启动到现在接收的字节数，加上到现在传送的字节数
								long RTBytes = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
								// A counter lower than the previous reading ends the session: the
								// window is still saved, then the outer loop exits.
								if(RxBytes > RTBytes)
								{
									hadStartGprs = false;
									break;
								}
								RxBytes = RTBytes;
								bytes = RTBytes;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								allTime += 100;
							}
							
							DatabaseAdapter db = new DatabaseAdapter(GprsRecordService.this);
							// Totals are reloaded each window so a rollover written by update
							// between windows is picked up.
							recordGprsSize = db.queryLong("today_gprs", "recordsize");
							oldGprsSize = db.queryLong("today_gprs", "oldsize");
							db.close();
							
							long addSize = 0;
							// Above the baseline only the difference counts; below it the whole
							// counter counts. Baseline 5000 and counter 8000 add 3000; baseline
							// 5000 and counter 1200 add 1200; equal values add 0.
							if(oldGprsSize < bytes)
								addSize = bytes - oldGprsSize;
							else if(oldGprsSize > bytes)
								addSize = bytes;
							recordGprsSize += addSize;
							Log.d(TAG, "record: " + bytes + " - " + oldGprsSize + " = " + (bytes - oldGprsSize)); 
							oldGprsSize = bytes;
							
							// The quota check is skipped only once both the warning and the over
							// message have been posted.
							if(!hadFlowWarning || !hadFlowOver)
								checkFlow(GprsRecordService.this);
							
							saveGprs(GprsRecordService.this);
							
							// The baseline is zeroed in memory and in the table, so the first
							// window of the next session adds the whole counter value.
							if(!hadStartGprs)
							{
								DatabaseAdapter db1 = new DatabaseAdapter(GprsRecordService.this);
								oldGprsSize = 0;
								db1.update("today_gprs", "oldsize", 0);
								db1.close();
								Log.d(TAG, "Gprs已关闭");
							}
						}
					}
				};
				thread.start();
			}
	}
	
	/**
	 * Synchronized on the class together with update and getTodayGprs, so the rollover and the
	 * today_gprs write don't interleave across the thread and broadcast calls.
	 */
	private static synchronized void saveGprs(final Context context)
	{
		DatabaseAdapter db = new DatabaseAdapter(context);
		int oldMonth = db.queryInt("today_gprs", "month");
		int oldDay = db.queryInt("today_gprs", "day");
		
		int day = Tools.getDay();
		int month = Tools.getMonth();
		// A stored day or month of zero or less is replaced by today, so the first save never
		// triggers a rollover.
		if(oldDay <= 0 || oldMonth <= 0){
			oldDay = day;
			oldMonth = month;
			db.update("today_gprs", "month", month);
			db.update("today_gprs", "day", day);
		}
		// endday is the day the billing cycle restarts; a value of zero or less defaults to 1.
		int clearDay = db.queryInt("gprs_set", "endday");
		if(clearDay <= 0)
			clearDay = 1;
		
		boolean isChangeDay = false;
		boolean isNeedClear = false;
		// When the month changed, clear if the cycle starts on day 1, the last record was before
		// clearDay, today is on or after clearDay, or more than a month went by. With clearDay 15, a
		// last record on the 20th and today the 3rd of the next month, nothing is cleared. Within the
		// same month, clear when today is clearDay or clearDay fell between the last record and today.
		if(oldMonth != month){
			isChangeDay = true;
			if(clearDay == 1)
				isNeedClear = true;
			else if(oldDay < clearDay || day >= clearDay || (month + 12 - oldMonth) % 12 > 1){
				isNeedClear = true;
			}
		}else if(oldDay != day ){
			isChangeDay = true;
			if(day == clearDay || oldDay < clearDay && day > clearDay)
				isNeedClear = true;
		}
		
		if(isChangeDay){
			// On a cycle restart the finished day's total is dropped, usedsize is zeroed and
			// month_gprs emptied; otherwise the day's bytes are converted to MB (bytes/1024/1024)
			// and added to usedsize, and a row is stored for that day.
			if(isNeedClear){
				db.update("gprs_set", "usedsize", 0.0);
				db.clearTabel("month_gprs");
			}else{
				double usedSize = db.queryDouble("gprs_set", "usedsize");
				db.update("gprs_set", "usedsize", usedSize + recordGprsSize/1024.0/1024.0);
				
				db.insertDay("month_gprs", oldMonth, oldDay, recordGprsSize);
			}
			
			// Reset so the stored total for the new day starts at zero.
			recordGprsSize = 0;
			WifiRecordService.update(context);
		}
		
		// Runs on every save, writing today's date, the running total and the new baseline.
		db.updateTodayGprs("today_gprs", month, day, recordGprsSize, oldGprsSize);
		if(isChangeDay && Tools.getWeek() == 1){
			WeekNotification.update(context);
		}
		db.close();
	}

	/** 检测流量 */
	private static void checkFlow(Context context){
		DatabaseAdapter db = new DatabaseAdapter(context);
		double totalSize = db.queryDouble("gprs_set", "totalsize");
		
		// Today's bytes in MB are added to usedsize, which holds earlier days in MB. With usedsize
		// 450, today 50 MB and totalsize 1000, rate is 50.
		double todaySize = recordGprsSize/1024.0/1024.0;
		
		// A totalsize of zero or less means no quota, so nothing is checked.
		if(totalSize > 0){
			double usedSize = db.queryDouble("gprs_set", "usedsize");
			int isAutoOff = db.queryInt("gprs_set", "autooff");
			int flowWarning = db.queryInt("gprs_set", "flowwarning");
			double rate = (usedSize+todaySize)*100/totalSize;
			
			// The over check sits in the else branch, so if both limits are crossed in one window
			// the over message is posted on a later window; it also needs autooff equal to 1.
			if(!hadFlowWarning && rate >= flowWarning){
				hadFlowWarning = true;
				if(handler != null)
					handler.sendEmptyMessage(HANDLER_FLOW_WARNING);
			}else{
				if(!hadFlowOver && isAutoOff == 1 && rate >= 100){
					hadFlowOver = true;
					if(handler != null)
						handler.sendEmptyMessage(HANDLER_FLOW_OVER);
				}
			}
		}
		db.close();
	}
	
	/**
	 * Returns the stored total only when its date is today, clamping a negative value to 0; a
	 * stored date from another day returns 0 without changing the table.
	 */
	public synchronized static long getTodayGprs(Context context){
		long bytes = 0;
		DatabaseAdapter db = new DatabaseAdapter(context);
		bytes = db.queryLong("today_gprs", "recordsize");
		int oldMonth = db.queryInt("today_gprs", "month");
		int oldDay = db.queryInt("today_gprs", "day");
		db.close();
		
		int day = Tools.getDay();
		int month = Tools.getMonth();
		if(oldDay == day && oldMonth == month){
			if(bytes < 0)
				bytes = 0;
		}else
			bytes = 0;
		Log.d(TAG, "getTodayGprs = " + bytes);
		return bytes;
	}
	
	/** 超过流量预警提示 */
	public static void showFlowWarning(){
		DatabaseAdapter db = new DatabaseAdapter(context);
		int w = db.queryInt("gprs_set", "flowwarning");
		db.close();
		
		// The dialog uses the service context and the TYPE_SYSTEM_ALERT window type so it can
		// appear without an activity.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("365流量仪预警提示");
		dialog.setMessage("您本月已使用的流量已达到您设定的预警值" + w + ",建议您节约使用。");
		dialog.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.setPositiveButton("关闭网络", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Tools.setMobileDataEnabled(context, false);
			}
		});
		
		AlertDialog alert = dialog.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}
	
	/** 超过流量上限提示 */
	public static void showFlowOver(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("365流量仪超额提示");
		dialog.setMessage("您本月的包月流量已用完，建议关闭网络。");
		dialog.setNegativeButton("立刻关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Also sets autooff to 0, so checkFlow stops posting the over message until
				// autooff is set back to 1.
				Tools.setMobileDataEnabled(context, false);
				DatabaseAdapter db = new DatabaseAdapter(context);
				db.update("gprs_set", "autooff", 0);
				db.close();
			}
		});
		dialog.setPositiveButton("暂不关闭", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		
		AlertDialog alert = dialog.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}
	
	/**
	 * Same rollover as saveGprs, but today_gprs is rewritten only on a day change, and it keeps the
	 * stored baseline.
	 */
	public synchronized static void update(final Context context){
		DatabaseAdapter db = new DatabaseAdapter(context);
		// Loads into the shared static total, which the sampling thread also reloads at the start
		// of each window's save.
		recordGprsSize = db.queryLong("today_gprs", "recordsize");
		int oldMonth = db.queryInt("today_gprs", "month");
		int oldDay = db.queryInt("today_gprs", "day");
		
		int day = Tools.getDay();
		int month = Tools.getMonth();
		if(oldDay <= 0 || oldMonth <= 0){
			oldDay = day;
			oldMonth = month;
			db.update("today_gprs", "month", month);
			db.update("today_gprs", "day", day);
		}
		int clearDay = db.queryInt("gprs_set", "endday");
		if(clearDay <= 0)
			clearDay = 1;
		boolean isChangeDay = false;
		boolean isNeedClear = false;
		if(oldMonth != month){
			isChangeDay = true;
			if(clearDay == 1)
				isNeedClear = true;
			else if(oldDay < clearDay || day >= clearDay || (month + 12 - oldMonth) % 12 > 1){
				isNeedClear = true;
			}
		}else if(oldDay != day ){
			isChangeDay = true;
			if(day == clearDay || oldDay < clearDay && day > clearDay)
				isNeedClear = true;
			
		}
		if(isChangeDay){
			if(isNeedClear){
				db.update("gprs_set", "usedsize", 0.0);
				db.clearTabel("month_gprs");
			}else{
				double usedSize = db.queryDouble("gprs_set", "usedsize");
				db.update("gprs_set", "usedsize", usedSize+recordGprsSize/1024.0/1024.0);
				db.insertDay("month_gprs", oldMonth, oldDay, recordGprsSize);
			}
			
			recordGprsSize = 0;
			
			Log.d(TAG, "gprs update");
			// The stored baseline is read and written back unchanged, so the sampling thread's
			// next difference still uses it.
			db.updateTodayGprs("today_gprs", month, day, recordGprsSize, db.queryLong("today_gprs", "oldsize"));
			if(Tools.getWeek() == 1){
				WeekNotification.update(context);
			}
		}
		db.close();
	}
}
