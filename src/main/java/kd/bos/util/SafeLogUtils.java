/*
 * Sends info and error messages to the given class's logger after each carriage return and line
 * feed has become a space; a null message passes through as null.
 */
package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * 日志：消息中的换行换成空格，一条消息不会伪造出另一条日志
 */
public class SafeLogUtils {

	private SafeLogUtils() {
	}

	public static void info(Class<?> clazz, String msg) {
		LogFactory.getLog(clazz).info(safe(msg));
	}

	public static void error(Class<?> clazz, String msg, Throwable t) {
		LogFactory.getLog(clazz).error(safe(msg), t);
	}

	private static String safe(String msg) {
		return msg == null ? null : msg.replace('\r', ' ').replace('\n', ' ');
	}
}
