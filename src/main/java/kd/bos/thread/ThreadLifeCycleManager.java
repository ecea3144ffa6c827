/*
 * Counts nested start calls per thread in a one-element array held in a ThreadLocal. end
 * decrements the count and, when it reaches zero or start was never called, calls
 * ThreadLocalUtils.clearCurrentThreadLocals. That method in turn removes this counter through
 * clear.
 */
package kd.bos.thread;

/**
 * 线程任务的生命周期：start与end成对调用，可嵌套；最外层end时清理当前线程的平台线程变量，线程复用时不带入上一个任务
 */
public class ThreadLifeCycleManager {

	private static final ThreadLocal<int[]> depth = new ThreadLocal<>();

	private ThreadLifeCycleManager() {
	}

	public static void start() {
		int[] d = depth.get();
		if (d == null) {
			d = new int[1];
			depth.set(d);
		}
		// The array lets the count change in place, without another ThreadLocal.set.
		d[0]++;
	}

	public static void end() {
		int[] d = depth.get();
		if (d == null || --d[0] <= 0) {
			ThreadLocalUtils.clearCurrentThreadLocals();
		}
	}

	static void clear() {
		depth.remove();
	}
}
