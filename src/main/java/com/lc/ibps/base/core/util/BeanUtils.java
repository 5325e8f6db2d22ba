/*
 * Null-or-empty checks that delegate to Hutool's ObjectUtil.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

public class BeanUtils {
	/**
	 * null，以及空的字符串、集合、Map、数组为空。
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
