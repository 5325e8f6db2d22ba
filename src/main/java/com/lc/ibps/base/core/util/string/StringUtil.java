/*
 * Joins any number of values into one string with no separator.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {
	/**
	 * 拼接各部分的字符串形式，无分隔符。
	 */
	public static String build(Object... parts) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			// A null part is appended as "null". No parts give "".
			builder.append(part);
		}
		return builder.toString();
	}
}
