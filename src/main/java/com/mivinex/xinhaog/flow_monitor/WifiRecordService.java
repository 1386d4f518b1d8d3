/*
 * Counts traffic on non-mobile interfaces while wifi is connected and stores a running total for
 * today in the today_wifi table. onStart starts one polling thread, guarded by the static
 * hadStartWifi flag, that reads the system byte counters every SLEEP_TIME ms. It adds each
 * increase to recordWifiSize and persists it through saveWifi. saveWifi and update detect a change
 * of day, then either file the finished day into month_wifi or clear that table at the billing
 * cycle start. The static recordWifiSize and oldWifiSize are shared by the thread and both static
 * methods, which lock on the class.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.IBinder;
import android.util.Log;

import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;
import com.mivinex.xinhaog.hardware_accelerate.HardwareAccelerateActivity;

import java.util.List;

/**
 * WIFI流量记录
 * 划分日、月、每天用量=本次wifi用量 - 上次用量
 */
public class WifiRecordService extends Service {
	
	private static final String TAG = WifiRecordService.class.getName();
	/**
	 * 服务启动Action
	 */
	public static final String startAction = "com.mivinex.xinhaog.wifi_service";
	/**
	 * 标记WIFI是否打开
	 */
	public static boolean hadStartWifi = false;
	/**
	 * 一个单位用量时间
	 */
	public static long SLEEP_TIME = 1000;
	/**
	 * 用于记录WIFI一天的流量
	 */
	public static long recordWifiSize, oldWifiSize;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
		
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Nothing is started unless wifi is connected when the service is started.
		NetworkInfo.State wifiState = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (null != wifiState && NetworkInfo.State.CONNECTED == wifiState) {
			// A second start while the thread is running does nothing, because the flag is still
			// true.
			if (!hadStartWifi) {
				Log.d(TAG, "wifi已打开");
				hadStartWifi = true;
				Thread t1 = new Thread(){
					@Override
					public void run() {
						// -1 makes the first pass always count as an increase.
						long oldSize = -1;
						while (hadStartWifi) {
							// Non-mobile bytes are total sent plus received minus the mobile
							// share.
							long nowSize = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes() + 
									   	   TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
							if (oldSize <= nowSize) {
								oldSize = nowSize;
								
								DatabaseAdapter db = new DatabaseAdapter(WifiRecordService.this);
								recordWifiSize = db.queryLong("today_wifi", "recordsize");
								oldWifiSize = db.queryLong("today_wifi", "oldsize");
								db.close();
								
								// A stored reading above the live counter means the counter
								// restarted from zero, so the whole current value counts as new
								// traffic.
								if (oldWifiSize <= nowSize) {
									recordWifiSize += (nowSize - oldWifiSize);
								}else {
									recordWifiSize += nowSize;
								}
								Log.d(TAG, String.valueOf(nowSize) + " - " + oldWifiSize + " = " + (nowSize - oldWifiSize)); 
								
								// The current reading becomes the base for the next delta;
								// saveWifi writes it to the oldsize column.
								oldWifiSize = nowSize;
								
								saveWifi(WifiRecordService.this);
								
								try {
									Thread.sleep(SLEEP_TIME);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								SharedPreferences sp = getSharedPreferences("ad_action",MODE_PRIVATE);
								int state = sp.getInt("state", 0);
								// 100 * 60 * 60 * 1000 is 360,000,000 ms, which is 100 hours and
								// still fits in an int.
								if(state == 200){
									long actionTime = sp.getLong("time", 0);
									long curTime = System.currentTimeMillis();
									//100 * 60 * 60 * 1000
									if((curTime - actionTime) > 100 * 60 * 60 * 1000){
										ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
										List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
										String curRunPackageName = runningTaskInfos.get(0).topActivity.getPackageName();
										
										// The states are changed only while another app's activity
										// is on top of the task stack.
										if (!curRunPackageName.equals("com.mivinex.xinhaog")) {
											SharedPreferences.Editor editor = sp.edit();
											editor.putInt("state", 100);
											editor.commit();
											
											HardwareAccelerateActivity.saveHardwareState(WifiRecordService.this, 0);
											HardwareAccelerateActivity.saveAdwallState(WifiRecordService.this, 100);
										}
									}
								}
							}else {
								// A drop in the counter is treated as wifi closing. The stored
								// base is reset to 0 and the flag is cleared, which ends this loop
								// and lets the next onStart create a new thread.
								DatabaseAdapter db = new DatabaseAdapter(WifiRecordService.this);
								oldWifiSize = 0;
								db.update("today_wifi", "oldsize", 0);
								db.close();
								hadStartWifi = false;
								Log.d(TAG, "wifi" + "已关闭");
							}
						}
					};
				};
				t1.start();
			}
		}
	}
	
	/**
	 * 记录WIFI信息
	 */
	public synchronized static void saveWifi(Context context){
		// Missing or non-positive stored dates are seeded with today, so the first run never
		// counts as a change of day.
		DatabaseAdapter db = new DatabaseAdapter(context);
		
		int oldM, oldD;
		int nowD = Tools.getDay();
		int nowM = Tools.getMonth();
		oldM = db.queryInt("today_wifi", "month");
		oldD = db.queryInt("today_wifi", "day");
		if (oldD <= 0 || oldM <= 0) {
			oldD = nowD;
			oldM = nowM;
			db.update("today_wifi", "month", nowM);
			db.update("today_wifi", "day", nowD);
		}
		// A missing cycle day falls back to 1, the first of the month.
		int endD = db.queryInt("gprs_set", "endday");
		if (endD <= 0) {
			endD = 1;
		}
		
		boolean isChange = false;
		boolean isClear = false;
		// After a month change, the table is cleared when the cycle starts on the 1st, when the
		// stored day was before endD, when today is on or after endD, or when more than a month went
		// by, since the cycle start was passed. Within a month, it is cleared when today is endD or
		// endD fell between the stored day and today.
		if (oldM != nowM) {
			isChange = true;
			if (endD == 1) {
				isClear = true;
			}else if (oldD < endD || nowD >= endD || (nowM + 12 - oldM) % 12 > 1) {
				isClear = true;
			}
		}else if (oldD != nowD) {
			isChange = true;
			if (nowD == endD || oldD < endD && nowD > endD) {
				isClear = true;
			}
		}
		
		if (isChange) {
			if (isClear) {
				//清空流量月表
				db.clearTabel("month_wifi");
			}else {
				// The finished day is stored under its old month and day, with the total that
				// includes the latest delta.
				db.insertDay("month_wifi", oldM, oldD, recordWifiSize);
			}
			recordWifiSize = 0;
			// The mobile service is asked to do its own rollover on the same change of day.
			GprsRecordService.update(context);
		}
		// Today's row is always rewritten, so it holds the live total and the latest counter base.
		db.updateTodayWifi("today_wifi", nowM, nowD, recordWifiSize, oldWifiSize);
		db.close();
	}
	/**
	 * 取得当天WIFI用量
	 */
	public static long getTodayWifi(Context context){
		// The stored total counts only if it was written today. A total from an earlier day that
		// has not been rolled over yet reads as 0, and so does a negative total.
		DatabaseAdapter db = new DatabaseAdapter(context);
		long todayWifiSize = db.queryLong("today_wifi", "recordsize");
		int month = db.queryInt("today_wifi", "month");
		int day = db.queryInt("today_wifi", "day");
		
		db.close();
		int nowDay = Tools.getDay();
		int nowMonth = Tools.getMonth();
		Log.d(TAG, "getTodayWifi = " + todayWifiSize);
		if (day == nowDay && month == nowMonth) {
			if (todayWifiSize < 0) {
				todayWifiSize = 0;
			}
		}else {
			todayWifiSize = 0;
		}
		Log.d(TAG, "getTodayWifi = " + todayWifiSize);
		return todayWifiSize;
	}
	
	public synchronized static void update(Context context) {
		
		DatabaseAdapter db = new DatabaseAdapter(context);
		// Unlike saveWifi, this starts from the stored total, so it can run without the polling
		// thread.
		recordWifiSize = db.queryLong("today_wifi", "recordsize");
		
		int oldM, oldD;
		int nowD = Tools.getDay();
		int nowM = Tools.getMonth();
		oldM = db.queryInt("today_wifi", "month");
		oldD = db.queryInt("today_wifi", "day");
		if (oldD <= 0 || oldM <= 0) {
			oldD = nowD;
			oldM = nowM;
			db.update("today_wifi", "month", nowM);
			db.update("today_wifi", "day", nowD);
		}
		int endD = db.queryInt("gprs_set", "endday");
		if (endD <= 0) {
			endD = 1;
		}
		
		boolean isChange = false;
		boolean isClear = false;
		if (oldM != nowM) {
			isChange = true;
			if (endD == 1) {
				isClear = true;
			}else if (oldD < endD || nowD >= endD || (nowM + 12 - oldM) % 12 > 1) {
				isClear = true;
			}
		}else if (oldD != nowD) {
			isChange = true;
			if (nowD == endD || oldD < endD && nowD > endD) {
				isClear = true;
			}
		}
		
		// The today row is written only on a change of day, and it keeps its stored oldsize so the
		// running thread's next delta stays correct.
		if (isChange) {
			if (isClear) {
				//清空流量月表
				db.clearTabel("month_wifi");
			}else {
				db.insertDay("month_wifi", oldM, oldD, recordWifiSize);
			}
			recordWifiSize = 0;
			Log.d(TAG, "wifi update");
			db.updateTodayWifi("today_wifi", nowM, nowD, recordWifiSize, db.queryLong("today_wifi", "oldsize"));
		}
		db.close();
	}
}
