/*
 * Thin wrapper that forwards each call to one slf4j Logger.
 */
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * 平台日志：委托给slf4j
 */
public class Log {

	private final Logger logger;

	/**
	 * Package-private, so instances come from LogFactory.
	 */
	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	/**
	 * Uses slf4j {} placeholders, not %s.
	 */
	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(Throwable t) {
		// String.valueOf turns a null message into "null", so the exception is still logged with
		// its stack trace.
		logger.warn(String.valueOf(t.getMessage()), t);
	}

	public void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(Throwable t) {
		logger.error(String.valueOf(t.getMessage()), t);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
