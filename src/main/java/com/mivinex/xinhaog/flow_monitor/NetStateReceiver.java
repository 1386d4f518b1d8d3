/*
 * Handles two broadcasts: on a date change with no active network (Tools.getAPNType returns an
 * empty string) it runs the day rollover of both record services directly; on a connectivity
 * change it starts both services, and GprsRecordService.onStart decides whether sampling begins.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.mivinex.xinhaog.Tools;

public class NetStateReceiver extends BroadcastReceiver {
	private static final String TAG = NetStateReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Log.d(TAG, "receive: action = " + action);
		if(action.equals(Intent.ACTION_DATE_CHANGED)){
			//没有可用网络时才在日期变更时更新记录
			if(Tools.getAPNType(context).equals(""))
			{
				GprsRecordService.update(context);
				WifiRecordService.update(context);
			}
		}
		else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			// setPackage limits both intents to this app's own package.
			context.startService(new Intent(GprsRecordService.startAction).setPackage(context.getPackageName()));
			context.startService(new Intent("com.mivinex.xinhaog.wifi_service").setPackage(context.getPackageName()));
		}
		
	}

}
