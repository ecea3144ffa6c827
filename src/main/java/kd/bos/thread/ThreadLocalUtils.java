/*
 * Single reset point reached from ThreadLifeCycleManager.end. Each context setter and the trace id
 * setter receive null, while ThreadTruck and the lifecycle depth are removed outright, so the next
 * start counts from 1 again.
 */
package kd.bos.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.trace.util.TraceIdUtil;

public class ThreadLocalUtils {

	private ThreadLocalUtils() {
	}

	/**
	 * 清理当前线程的平台线程变量：请求、操作、超时上下文，跟踪ID，线程携带的键值和生命周期
	 */
	public static void clearCurrentThreadLocals() {
		RequestContext.set(null);
		OperationContext.set(null);
		RequestTimeoutContext.set(null);
		TraceIdUtil.setCurrentTraceIdString(null);
		ThreadTruck.clear();
		ThreadLifeCycleManager.clear();
	}
}
