/*
 * On each network-change broadcast, stores the received context and, while the static busy flag is
 * clear, sets it and submits a NetworkCheckTask holding this receiver to TaskExecutor.
 */
package com.mivinex.plugin.statistics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivinex.plugin.statistics.common.TaskExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络状态变更的监听。
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Static, so it is shared by every receiver instance; once set, later broadcasts submit
	 * nothing until it is cleared.
	 */
	static AtomicBoolean busy = new AtomicBoolean(false);
	
	Context context = null;
	
	/**
	 * 仅当没有检查任务在执行时才提交新的任务。
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		
		if (!busy.get()) {
			busy.set(true);
			context = ctx;
			TaskExecutor.execute(new NetworkCheckTask(this));
		}
	}

}
