/*
 * Each executeOnce call starts a new daemon thread; no thread is reused, and the JVM may exit
 * before the task finishes.
 */
package kd.bos.threads;

/**
 * 平台线程
 */
public class ThreadPools {

	private ThreadPools() {
	}

	/**
	 * 在一个名为name的守护线程中执行一次task
	 */
	public static void executeOnce(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}
}
