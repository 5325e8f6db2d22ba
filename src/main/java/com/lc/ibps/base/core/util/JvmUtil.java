/*
 * Reports JVM heap figures in whole megabytes, with the process id. jvmBaseInfo builds the
 * figures, report formats them, and jvmDebug and jvmInfo log the text.
 */
package com.lc.ibps.base.core.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmUtil {
	private static Logger logger = LoggerFactory.getLogger(JvmUtil.class);

	/**
	 * 最大内存/MB
	 */
	public static final String KEY_MAX = "max";
	/**
	 * 已用内存/MB
	 */
	public static final String KEY_USED = "used";

	/**
	 * Integer division by this truncates. For example, 1,572,864 bytes becomes 1 MB.
	 */
	private static final long MB = 1024L * 1024L;

	public static Map<String, Object> jvmBaseInfo() {
		Runtime runtime = Runtime.getRuntime();
		Map<String, Object> info = new HashMap<>();
		info.put(KEY_MAX, runtime.maxMemory() / MB);
		// Used memory is the heap currently claimed minus its free part, not counting heap that
		// has not yet been claimed up to maxMemory.
		info.put(KEY_USED, (runtime.totalMemory() - runtime.freeMemory()) / MB);
		return info;
	}

	public static void jvmDebug() {
		// The check skips building the report string and reading memory when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(report());
		}
	}

	public static void jvmInfo() {
		logger.info(report());
	}

	private static String report() {
		Map<String, Object> info = jvmBaseInfo();
		return StringUtil.build("JVM pid: ", getPid(), ", max memory: ", info.get(KEY_MAX), "MB, used memory: ",
				info.get(KEY_USED), "MB");
	}

	public static String getPid() {
		return String.valueOf(ProcessHandle.current().pid());
	}
}
