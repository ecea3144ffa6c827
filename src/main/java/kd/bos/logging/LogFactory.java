/*
 * Builds a Log around the slf4j logger for a class or name; each call returns a new wrapper.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(LoggerFactory.getLogger(clazz));
	}

	public static Log getLog(String name) {
		return new Log(LoggerFactory.getLogger(name));
	}
}
