/*
 * Starts a repeating background task on its own daemon thread pool in one call.
 */
package com.lc.ibps.base.core.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ScheduledUtil {
	/**
	 * 创建线程池，延迟 initialDelay 后按固定频率 period 执行 execution。
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadName,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize,
				new ThreadFactoryBuilder().setNameFormat(threadName).setDaemon(true).build());
		// With scheduleAtFixedRate, an exception thrown from execution stops all later runs. The
		// executor is returned so the caller can shut it down.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}
}
