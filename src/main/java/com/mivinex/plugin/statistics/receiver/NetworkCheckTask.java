/*
 * Flushes the statistics cache when a network is connected. It calls CacheFlushThread.run
 * directly, so the flush finishes on this thread before the finally block clears the receiver's
 * busy flag. The flag is cleared even if the flush throws.
 */
package com.mivinex.plugin.statistics.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivinex.plugin.statistics.thread.CacheFlushThread;

/**
 * 网络可用时发送缓存，结束时放开NetworkChangeReceiver.busy。
 */
public class NetworkCheckTask implements Runnable {

	final NetworkChangeReceiver receiver;

	public NetworkCheckTask(NetworkChangeReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		try {
			NetworkInfo info = ((ConnectivityManager) receiver.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				new CacheFlushThread(receiver.context).run();
			}
		} finally {
			NetworkChangeReceiver.busy.set(false);
		}
	}
}
