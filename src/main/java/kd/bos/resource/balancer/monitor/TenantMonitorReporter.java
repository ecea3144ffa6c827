/*
 * Collects tenant thread-pool metrics on a schedule and ships them to storage asynchronously.
 * While the scheduled task is active, it runs report, which turns each MonitorMetricInfo from
 * ResourceBalanceController into a timestamped ThreadPoolMetricPojo and puts it in a bounded
 * queue. A separate daemon thread, created on the first start, drains that queue into
 * StorageReporterRegister.esReporter. start and stop are synchronized and only schedule or cancel
 * the collection task; the drain thread and the executor stay alive.
 */
package kd.bos.resource.balancer.monitor;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 租户线程池指标上报
 */
public class TenantMonitorReporter {

	private static final Logger LOG = LoggerFactory.getLogger(TenantMonitorReporter.class);
	/**
	 * Capacity 10000; offers beyond that are dropped, so a slow storage backend loses metrics
	 * instead of blocking collection.
	 */
	private ArrayBlockingQueue<ExtensionGovernPoJo> metrics = new ArrayBlockingQueue<>(10000);

	/**
	 * A single-threaded scheduler is created together with the singleton and is never shut down,
	 * so it can be reused after stop.
	 */
	private final ScheduledExecutorService executor = createDefaultExecutor();

	private ScheduledFuture<?> scheduledFuture;

	private Thread reportThread;

	private static final String REPORTER_THREAD_NAME = "tenantresource-report";

	private static final String SCHEDULED_EXECUTOR_NAME = "tenantresource-scheduled-thread";

	private TenantMonitorReporter() {
	}

	/**
	 * The holder class defers creating the singleton until getInstance is first called, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class TenantMonitorReporterHolder {

		private static final TenantMonitorReporter INSTANCE = new TenantMonitorReporter();
	}

	public static TenantMonitorReporter getInstance() {
		return TenantMonitorReporterHolder.INSTANCE;
	}

	private void init() {
		reportThread = new Thread(() -> {
			while (true) {
				try {
					// The timed poll returns null when the queue stays empty, and the loop simply
					// polls again.
					ExtensionGovernPoJo poll = metrics.poll(9000, TimeUnit.MILLISECONDS);
					if (poll != null) {
						StorageReporterRegister.esReporter(poll);
					}
				} catch (Exception e) {
					try {
						TimeUnit.SECONDS.sleep(3);
					} catch (Exception e1) {
						// ignore
					}
				}
			}
		}, REPORTER_THREAD_NAME);
		reportThread.setDaemon(true);
		reportThread.start();
	}

	/**
	 * Every metric in one batch shares the same timestamp, so a batch lines up as a single point
	 * in time.
	 */
	public void report() {
		List<MonitorMetricInfo> metricsList = ResourceBalanceController.getMonitorMetricInfo();
		if (metricsList == null || metricsList.isEmpty()) {
			return;
		}

		long timestamp = System.currentTimeMillis();
		metricsList.forEach(monitorMetricInfo -> {
			metrics.offer(new ThreadPoolMetricPojo(timestamp, monitorMetricInfo));
		});
	}

	/**
	 * A second start without stop is a no-op, so the period from the first successful call stays
	 * in effect.
	 */
	public synchronized void start(final long period, final TimeUnit unit) {
		if (!Configs.isMetricsReporterEnable()) {
			return;
		}

		if (scheduledFuture != null) {
			return;
		}

		// The drain thread outlives stop, so only the first start creates it.
		if (reportThread == null) {
			init();
		}

		// With a fixed delay, the first run happens one period after start. Catching Throwable
		// matters because an exception escaping a scheduled task cancels all its later runs.
		scheduledFuture = executor.scheduleWithFixedDelay(() -> {
			try {
				report();
			} catch (Throwable ex) {
				LOG.error("Exception thrown from {}#report. Exception was suppressed.", this.getClass().getSimpleName(),
						ex);
			}
		}, period, period, unit);

		LOG.info("TenantMonitorReporter start.");
	}
	/**
	 * cancel(false) lets a report already in progress finish. Metrics already queued are still
	 * drained by the report thread.
	 */
	public synchronized void stop() {
		if (scheduledFuture == null) {
			return;
		}
		// 取消当前任务
		scheduledFuture.cancel(false);
		scheduledFuture = null;
		LOG.warn("TenantMonitorReporter was stop!.");
	}

	private static ScheduledExecutorService createDefaultExecutor() {
		// 自定义线程工厂
		ThreadFactory factory = new ThreadFactory() {
			private AtomicInteger atomicInteger = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				// Thread names get an increasing suffix such as tenantresource-scheduled-thread-1.
				return new Thread(r, SCHEDULED_EXECUTOR_NAME + "-" + atomicInteger.incrementAndGet());
			}
		};
		// 初始化单线程定时任务
		return Executors.newSingleThreadScheduledExecutor(factory);
	}
}
