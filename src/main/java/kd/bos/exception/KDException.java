/*
 * Unchecked exception whose message is the error code followed by its template filled with the
 * arguments; a trailing Throwable argument becomes the cause.
 */
package kd.bos.exception;

import java.util.Arrays;

/**
 * 平台异常：错误码的消息用参数格式化；参数中最后一个Throwable作为原因
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 5310128651392425212L;
	private static final String ARG = "%s";

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		// A trailing Throwable is removed from the format arguments even when an explicit cause is
		// given; in that case the explicit cause wins.
		super(format(errorCode, withoutCause(args)), cause != null ? cause : causeOf(args));
	}

	private static Throwable causeOf(Object[] args) {
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			return (Throwable) args[args.length - 1];
		}
		return null;
	}

	private static Object[] withoutCause(Object[] args) {
		if (causeOf(args) != null) {
			return Arrays.copyOf(args, args.length - 1);
		}
		return args == null ? new Object[0] : args;
	}

	private static String format(ErrorCode errorCode, Object[] args) {
		String message = errorCode.getMessage();
		// Counts the %s occurrences: "a %s b %s" has length 9, and 5 with them removed, so (9-5)/2
		// = 2.
		int placeholders = (message.length() - message.replace(ARG, "").length()) / ARG.length();
		// Missing arguments become "" so String.format does not throw; String.format ignores any
		// arguments beyond the placeholders.
		Object[] padded = Arrays.copyOf(args, Math.max(args.length, placeholders));
		for (int i = args.length; i < padded.length; i++) {
			padded[i] = "";
		}
		return errorCode.getCode() + ": " + String.format(message, padded);
	}
}
