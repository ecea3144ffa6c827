/*
 * Copies a context's trace id to TraceIdUtil; a null context binds a null trace id.
 */
package kd.bos.context;

import kd.bos.trace.util.TraceIdUtil;

/**
 * 把上下文的跟踪ID绑定到当前线程
 */
public class RequestContextThreadBinder {

	private RequestContextThreadBinder() {
	}

	public static void bind(RequestContext rc) {
		TraceIdUtil.setCurrentTraceIdString(rc == null ? null : rc.getTraceId());
	}
}
