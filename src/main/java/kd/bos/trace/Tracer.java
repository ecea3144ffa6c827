/*
 * Creates a new TraceSpan on each call; closing the span, for example with try-with-resources,
 * writes its log line.
 */
package kd.bos.trace;

/**
 * 调用跟踪：在当前线程的跟踪ID下开始一个跨度
 */
public class Tracer {

	private Tracer() {
	}

	public static TraceSpan create(String type, String name) {
		return new TraceSpan(type, name);
	}
}
