package com.mivinex.xinhaog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.mivinex.xinhaog.db.DatabaseAdapter;

import stubserver.StubServer;

/**
 * What the app's tests share: the stand-in server, bounded waits that let the paused main looper
 * run, the network state, and reads and writes of the app's database.
 */
public final class Fixture {

	private Fixture() {
	}

	/** Starts the stand-in server on 127.0.0.1:80 (one that already runs there is used as it is). */
	public static void server() throws IOException {
		try {
			StubServer.start();
		} catch (BindException e) {
			// Another class loader of this JVM runs it already.
		}
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock and the real clock both go on by ms. */
	public static void pass(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		idle();
	}

	/** Waits (at most timeoutMs, the main looper running) until the condition holds; fails if it never does. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				assertTrue("timed out waiting for: " + what, false);
			}
			Thread.sleep(20);
		}
	}

	/** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no active network. */
	public static void network(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (type < 0) {
			shadowOf(cm).setActiveNetworkInfo(null);
			return;
		}
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	/** Marks the network of this type connected or not, without changing the active one. */
	public static void networkState(Context context, int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	public static int dbInt(Context context, String table, String key) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		try {
			return db.queryInt(table, key);
		} finally {
			db.close();
		}
	}

	public static long dbLong(Context context, String table, String key) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		try {
			return db.queryLong(table, key);
		} finally {
			db.close();
		}
	}

	public static double dbDouble(Context context, String table, String key) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		try {
			return db.queryDouble(table, key);
		} finally {
			db.close();
		}
	}

	public static void dbSet(Context context, String table, String key, int value) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		db.update(table, key, value);
		db.close();
	}

	public static void dbSet(Context context, String table, String key, long value) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		db.update(table, key, value);
		db.close();
	}

	public static void dbSet(Context context, String table, String key, double value) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		db.update(table, key, value);
		db.close();
	}

	/** The rows of month_gprs or month_wifi as {month, day, size}, in stored order. */
	public static List<long[]> dbDays(Context context, String table) {
		List<long[]> rows = new ArrayList<long[]>();
		DatabaseAdapter db = new DatabaseAdapter(context);
		Cursor c = db.query(table, null, null, null, null, null, null);
		while (c.moveToNext()) {
			rows.add(new long[] { c.getInt(c.getColumnIndex("month")), c.getInt(c.getColumnIndex("day")),
					c.getLong(c.getColumnIndex("size")) });
		}
		c.close();
		db.close();
		return rows;
	}

	/**
	 * The services that the context started (and that no one took yet), as "action package" or the
	 * component's class name; the SDKs start their own beside the app's.
	 */
	public static List<String> startedServices(ContextWrapper context) {
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(context).getNextStartedService()) != null) {
			if (intent.getComponent() != null) {
				started.add(intent.getComponent().getClassName());
			} else {
				started.add(intent.getAction() + " " + intent.getPackage());
			}
		}
		return started;
	}

	/** The messages that android.util.Log received with this tag. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Whether a message of the tag's log contains the text. */
	public static boolean logged(String tag, String text) {
		for (String msg : logs(tag)) {
			if (msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
