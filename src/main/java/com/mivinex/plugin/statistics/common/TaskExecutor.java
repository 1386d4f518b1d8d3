/*
 * Runs submitted tasks one at a time, in submission order, on a single shared background thread.
 */
package com.mivinex.plugin.statistics.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在一个后台线程上依次执行任务。
 */
public class TaskExecutor {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
