/*
 * Exposes JVM diagnostics by passing each static call unchanged to the base core JvmUtil method of
 * the same name; jvm simply runs jvmDebug.
 */
package com.lc.ibps.cloud.monitor.utils;

import java.util.Map;

public class JvmUtil {
	public static void jvm() {
		jvmDebug();
	}
	
	public static void jvmDebug() {
		com.lc.ibps.base.core.util.JvmUtil.jvmDebug();
	}

	public static void jvmInfo() {
		com.lc.ibps.base.core.util.JvmUtil.jvmInfo();
	}

	public static Map<String, Object> jvmBaseInfo() {
		return com.lc.ibps.base.core.util.JvmUtil.jvmBaseInfo();
	}

	public static String getPid() {
		return com.lc.ibps.base.core.util.JvmUtil.getPid();
	}
}
