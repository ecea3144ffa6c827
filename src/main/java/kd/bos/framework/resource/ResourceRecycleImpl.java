/*
 * Wraps a Runnable class in a single-thread daemon scheduler; the class is resolved at
 * construction, so a bad name fails before start.
 */
package kd.bos.framework.resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 资源回收任务：start 后每隔 intervalSeconds 秒新建一个 runnableClass 的实例并运行，直到 stop；
 * 一次运行失败只记日志，下一次照常运行
 */
public class ResourceRecycleImpl {

	private static Log log = LogFactory.getLog(ResourceRecycleImpl.class);

	private final Class<? extends Runnable> runnableClass;
	private final String taskName;
	private final int intervalSeconds;
	private ScheduledExecutorService executor;

	/**
	 * @throws ClassNotFoundException 没有这个类；不是Runnable时为ClassCastException
	 */
	public ResourceRecycleImpl(String runnableClass, String taskName, int intervalSeconds)
			throws ClassNotFoundException {
		this.runnableClass = Class.forName(runnableClass).asSubclass(Runnable.class);
		this.taskName = taskName;
		this.intervalSeconds = intervalSeconds;
	}

	public void start() {
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ResourceRecycle-" + taskName);
			t.setDaemon(true);
			return t;
		});
		// Fixed delay: the first run comes after intervalSeconds and each later one
		// intervalSeconds after the previous run ends; a zero or negative interval makes this call
		// throw IllegalArgumentException.
		executor.scheduleWithFixedDelay(this::runOnce, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
	}

	private void runOnce() {
		try {
			// A fresh instance per run, so no state carries over between runs.
			runnableClass.newInstance().run();
		} catch (Exception | Error e) {
			OperationContextCreator.getOrCreateForBos();
			log.error("recycle task " + taskName + " failed, class " + runnableClass.getName(), e);
		}
	}

	public void stop() {
		// Interrupts a running task; call it only after start, which is where executor is set.
		executor.shutdownNow();
	}
}
