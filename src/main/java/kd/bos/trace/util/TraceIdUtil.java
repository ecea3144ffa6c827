/*
 * Generates random non-zero 64-bit trace ids as lowercase hex. Keeps the current thread's id in a
 * ThreadLocal and reports NO_TRACE_ID when none is bound.
 */
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 跟踪ID：生成，以及当前线程绑定的跟踪ID
 */
public class TraceIdUtil {

	/** 当前线程未绑定跟踪ID时的值 */
	public static final String NO_TRACE_ID = "0";

	private static final ThreadLocal<String> current = new ThreadLocal<>();

	private TraceIdUtil() {
	}

	public static String createTraceIdString() {
		long id;
		do {
			id = ThreadLocalRandom.current().nextLong();
		} while (id == 0);
		return Long.toHexString(id);
	}

	public static String getCurrentTraceIdString() {
		String traceId = current.get();
		return traceId == null ? NO_TRACE_ID : traceId;
	}

	public static void setCurrentTraceIdString(String traceId) {
		// Null removes the entry rather than storing null, so a pooled thread keeps no stale trace
		// id.
		if (traceId == null) {
			current.remove();
		} else {
			current.set(traceId);
		}
	}
}
