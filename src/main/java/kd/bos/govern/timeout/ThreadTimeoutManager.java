/*
 * Interrupts a request's thread by id after checking that the thread still serves that request,
 * then logs the termination and reports the event.
 */
package kd.bos.govern.timeout;

import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 终止超时请求
 */
public class ThreadTimeoutManager {

	private static final Log log = LogFactory.getLog(ThreadTimeoutManager.class);

	private ThreadTimeoutManager() {
	}

	/**
	 * 中断仍在处理该请求的线程（线程名为 基本名/跟踪ID），请求在该线程上以中断结束，并上报事件
	 */
	public static void terminateRequest(EventType event, String traceId, long threadId, String threadName) {
		Thread thread = findThread(threadId);
		// Skips when the id now names another thread or the thread has moved on to another trace:
		// "pool-1/abc" matches only a live "pool-1/..." thread whose name ends in "/abc", and a
		// null traceId checks only the base name.
		if (thread == null || !baseName(thread.getName()).equals(baseName(threadName))
				|| traceId != null && !thread.getName().endsWith("/" + traceId)) {
			return;
		}
		thread.interrupt();
		String msg = "terminate request " + traceId + " on thread " + thread.getName();
		log.warn(msg);
		EventDataReporter.report(event, msg);
	}

	private static String baseName(String threadName) {
		int index = threadName.indexOf('/');
		// A name with no slash, or with one at index 0, is kept whole.
		return index > 0 ? threadName.substring(0, index) : threadName;
	}

	private static Thread findThread(long threadId) {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group.getParent() != null) {
			group = group.getParent();
		}
		// Extra room over activeCount, which is only an estimate, because enumerate drops threads
		// that do not fit.
		Thread[] threads = new Thread[group.activeCount() * 2 + 16];
		int count = group.enumerate(threads, true);
		for (int i = 0; i < count; i++) {
			if (threads[i].getId() == threadId) {
				return threads[i];
			}
		}
		return null;
	}
}
