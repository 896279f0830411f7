package com.lenovo.datahub.utils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class DateUtil {
	private DateUtil() {
	}

	/**
	 * The current time in the given pattern.
	 */
	public static String format(String pattern) {
		return FastDateFormat.getInstance(pattern).format(new Date());
	}
}
