/*
 * Exercises the multi-tenant thread pools through a series of tests. They cover the factory's pool
 * registration rules, per-account quotas with bounded queues, rejection, the overflow pool,
 * shutdown and the loading of tenant quotas. They also cover the std and default load strategies,
 * monitor output, event de-duplication and recycling of timed-out threads. Tests set system
 * properties through set so that clear removes them afterwards. They bind an account to the
 * submitting thread with asAccount before calling execute, and the usage checks count tasks
 * against that account. Tasks block on latches to hold threads while usage is asserted, and await
 * polls for results that pool threads produce.
 */
package kd.bos.resource.balancer;

import static kd.bos.resource.balancer.PoolTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.allocator.loadstrategy.LoadStrategy;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.resource.balancer.dimension.Isolator;
import kd.bos.resource.balancer.monitor.EventReporter;
import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;
import kd.bos.resource.balancer.quota.ResourceConfigManage;
import kd.bos.resource.balancer.quota.TenantWeightAndPriority;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.resource.balancer.quota.WeightAndPriority;
import kd.bos.resource.balancer.quota.config.TenantConfigDao;
import kd.bos.resource.balancer.quota.config.TenantConfigInfo;

public class KDThreadPoolTest {

	/**
	 * Names of properties set by the running test, so clear can remove each one afterwards.
	 */
	private final List<String> properties = new ArrayList<>();

	@BeforeClass
	public static void captureLog() {
		// Calling log() first loads PoolTestSupport, so its static block starts copying System.err
		// before any pool writes, and events from every test are captured.
		log();
	}

	@After
	public void clear() {
		properties.forEach(System::clearProperty);
		// Unbinds the context left by asAccount so the next test on this thread starts without an
		// account.
		RequestContext.set(null);
	}

	private void set(String key, String value) {
		properties.add(key);
		System.setProperty(key, value);
	}

	@Test
	public void factoryCreatesRegisteredPoolsOnce() {
		for (KDThreadPoolEnum pool : KDThreadPoolEnum.values()) {
			// Each enum's resource name must be in the configured resource list.
			assertTrue(pool.name(), ResourceConfigManage.getAllResourceList().contains(pool.getResourceName()));
		}
		// Null or unknown names are refused with a KDException whose message mentions "pool name",
		// as checked in assertRefused.
		assertRefused(() -> KDThreadPoolFactory.create((String) null, 1, 1));
		assertRefused(() -> KDThreadPoolFactory.create("no-such-pool", 1, 1));
		KDThreadPoolExecutor pool = KDThreadPoolFactory.getOrCreate(KDThreadPoolEnum.KDTX_COMMIT, 1, 2);
		// Looking the pool up by enum or by the name "kdtx-commit-pool" gives the same instance,
		// so getOrCreate creates it only once.
		assertSame(pool, KDThreadPoolFactory.getOrCreate("kdtx-commit-pool", 1, 2));
		// create refuses a name that already has a pool, unlike getOrCreate.
		assertRefused(() -> KDThreadPoolFactory.create(KDThreadPoolEnum.KDTX_COMMIT, 1, 2));
	}

	private static void assertRefused(Runnable create) {
		try {
			create.run();
			fail("created");
		} catch (KDException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("pool name"));
		}
	}

	@Test
	public void tenantQuotasQueueRejectAndOverflow() {
		set("bos.resource.tenant.minproportion.rpc", "50");
		set("bos.resource.threadpool.queuesize.rpc", "2");
		// 10 threads with minproportion 50: each account may hold 5, and each account's queue
		// holds 2.
		KDThreadPoolExecutor pool = KDThreadPoolFactory.create(KDThreadPoolEnum.RPC, 10, 10);
		Isolator isolator = pool.getResourceBalanceController().getIsolator();
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger done = new AtomicInteger();
		Runnable task = () -> {
			blockOn(release).run();
			done.incrementAndGet();
		};
		for (String account : Arrays.asList("rpcA", "rpcB")) {
			asAccount(account);
			for (int i = 0; i < 7; i++) {
				pool.execute(task);
			}
			// Of 7 blocked tasks, 5 run and 2 queue; after rpcA and rpcB, all 10 threads are in
			// use.
			assertEquals(5, isolator.inUsingForCurIsolation(isolator.getDimensionIsolateValue(account)));
			assertEquals(2, pool.getWorkQueue().size(account));
		}

		asAccount("rpcA");
		try {
			// rpcA's eighth task finds 5 running and 2 queued, so execute throws and rpcA's reject
			// count becomes 1.
			pool.execute(task);
			fail("queue of rpcA is full");
		} catch (KDException expected) {
			assertEquals(1, isolator.getRejectedCount(isolator.getDimensionIsolateValue("rpcA")));
		}
		// The rejection is also reported as an event in the captured log, which can appear after
		// execute returns, so it is awaited.
		await("reject event", () -> log().contains("MultiTenantResourceThreadPoolReject"));

		// rpcC has nothing running, but all 10 threads are taken, so its task runs on a thread of
		// the overflow pool.
		asAccount("rpcC");
		AtomicReference<String> overflowThread = new AtomicReference<>();
		pool.execute(() -> overflowThread.set(Thread.currentThread().getName()));
		await("overflow task", () -> overflowThread.get() != null);
		assertTrue(overflowThread.get(), overflowThread.get().startsWith("rpc-OverflowThreadPool"));

		release.countDown();
		// 14 is rpcA's 7 plus rpcB's 7; the rejected task never ran, and rpcC's task does not
		// touch done.
		await("all tasks", () -> done.get() == 14);
		// Threads are given back to the resource cap after their tasks return, so the count can
		// reach 0 only some time after done.
		await("threads given back", () -> isolator.getResourceCap().inUsing() == 0);
	}

	@Test
	public void shutdownEndsIdleWorkersAndRefusesLaterTasks() throws InterruptedException {
		KDThreadPoolExecutor pool = KDThreadPoolFactory.create(KDThreadPoolEnum.KDTX_TASK, 2, 2);
		Isolator isolator = pool.getResourceBalanceController().getIsolator();
		asAccount("down1");
		CountDownLatch done = new CountDownLatch(1);
		pool.execute(done::countDown);
		// Waiting for the task means the worker is idle at shutdown, so awaitTermination succeeds
		// only if idle workers exit.
		done.await();
		pool.shutdown();
		assertTrue("idle worker ends", pool.awaitTermination(5, TimeUnit.SECONDS));
		try {
			pool.execute(() -> {
			});
			fail("pool is shut down");
		} catch (KDException expected) {
		}
		// Usage for the account bound here, down1, must be back to 0 after shutdown.
		assertEquals(0, isolator.inUsingForCurIsolation(isolator.getDimensionIsolateValue()));
	}

	/** Tenant settings: weight 0 on web for accounts "zero…"; "slow…" waits for the gate first. */
	public static class TestTenantConfigDao implements TenantConfigDao {
		/**
		 * Static, single-use latches: once gate is opened, later loads of "slow" accounts pass
		 * straight through, so only the first load in the JVM waits.
		 */
		static final CountDownLatch entered = new CountDownLatch(1);
		static final CountDownLatch gate = new CountDownLatch(1);

		@Override
		public TenantConfigInfo getTenantConfig(String resourceName, String accountId) {
			// A load for a "slow" account signals entered, then holds until gate opens, so the
			// test can act while the load is in progress.
			if (accountId.startsWith("slow")) {
				entered.countDown();
				blockOn(gate).run();
			}
			return new TenantConfigInfo(resourceName, accountId) {
				@Override
				public int getWeight() {
					// Weight 0 only for accounts starting with "zero" on resource web; every other
					// account and resource gets 100.
					return accountId.startsWith("zero") && "web".equals(resourceName) ? 0 : 100;
				}
			};
		}
	}

	@Test
	public void quotasOfNewTenantsAndOfZeroWeights() throws InterruptedException {
		set(Configs.TENANT_CONFIG_DAO, "test");
		// First load of slow1's rpc quota, run on a background thread where it blocks inside the
		// config lookup.
		new Thread(() -> TenantWeightAndPriority.getQuota("rpc", "slow1", true)).start();
		// Waiting for entered guarantees the reader below starts while that load is still running.
		TestTenantConfigDao.entered.await();
		AtomicInteger queueSize = new AtomicInteger(-1);
		// Starts at -1, so a reader that never got a quota is visible in the assertion.
		Thread reader = new Thread(() -> queueSize.set(TenantWeightAndPriority.getQuota("rpc", "slow1").getMaxQueueSize()));
		reader.start();
		// BLOCKED means the reader waits for a monitor, not a latch, which shows it is held back
		// while the first load runs.
		await("reader waits or reads", () -> reader.getState() == Thread.State.BLOCKED || !reader.isAlive());
		TestTenantConfigDao.gate.countDown();
		reader.join();
		// The reader sees the loaded quota's max queue size, 100, rather than -1 or an unloaded
		// value.
		assertEquals("read while the first load fills it", 100, queueSize.get());

		set("bos.accounts", "zero1,zero2");
		// Recomputes weights from bos.accounts, which now lists zero1 and zero2.
		TenantWeightManage.reInitWeight();
		// zero1 has weight 0 on web, so its proportion there is 0.
		assertEquals(0, TenantWeightAndPriority.getQuota("web", "zero1").getProportion());
		// On rpc, both accounts have weight 100, so they split it 50 each.
		assertEquals("resources after web", 50, TenantWeightAndPriority.getQuota("rpc", "zero1").getProportion());
	}

	@Test
	public void loadStrategiesChoose() {
		// A cap of 10 threads for resource openapi; busy holds 3 of them and idle holds none.
		Isolator isolator = Isolator.getIsolator("strategytest", "openapi");
		isolator.getResourceCap().initMax(10);
		for (int i = 0; i < 3; i++) {
			isolator.incrementUsing(isolator.getDimensionIsolateValue("busy"));
		}
		// LinkedHashMap keeps insertion order, so "first queue" below means busy, then idle, then
		// vip.
		Map<String, LinkedBlockingQueue<String>> queues = new LinkedHashMap<>();
		queues.put("busy", new LinkedBlockingQueue<>(Collections.singleton("b1")));
		queues.put("idle", new LinkedBlockingQueue<>(Collections.singleton("i1")));
		ExtensionFactory<LoadStrategy> strategies = ExtensionFactory.getExtensionFacotry(LoadStrategy.class);
		LoadStrategy std = strategies.getExtension("std");
		LoadStrategy first = strategies.getExtension("default");

		// std chooses by usage: idle has 0 threads in use against busy's 3.
		assertEquals("std takes the least used account", "i1", std.choose(isolator, queues));
		queues.get("idle").add("i2");
		// default returns busy's head even though idle has more waiting, because busy comes first
		// and is still under quota.
		assertEquals("default takes the first queue with quota", "b1", first.choose(isolator, queues));

		TenantWeightAndPriority.getQuota("openapi", "vip").setPriorityLevel(WeightAndPriority.PriorityLevel.SEVEN);
		queues.put("vip", new LinkedBlockingQueue<>(Collections.singleton("v1")));
		// vip and idle both use 0 threads; vip's higher priority level decides.
		assertEquals("equal use: higher priority", "v1", std.choose(isolator, queues));

		// With the cap at 3, busy's 3 threads fill it, so neither strategy has anything to run and
		// both return null.
		isolator.getResourceCap().initMax(3);
		assertNull(std.choose(isolator, queues));
		assertNull(first.choose(isolator, queues));
	}

	@Test
	public void monitorShowsUsageQuotaQueueAndRejectsPerAccount() {
		set("bos.resource.tenant.minproportion.mq", "50");
		set("bos.resource.threadpool.queuesize.mq", "1");
		// 4 threads with minproportion 50 give mon1 a quota of 2 and a queue of 1: of 3 tasks, 2
		// run and 1 waits, so the fourth is rejected.
		KDThreadPoolExecutor pool = KDThreadPoolFactory.create(KDThreadPoolEnum.MQ, 4, 4);
		CountDownLatch release = new CountDownLatch(1);
		asAccount("mon1");
		for (int i = 0; i < 3; i++) {
			pool.execute(blockOn(release));
		}
		try {
			pool.execute(blockOn(release));
			fail("queue of mon1 is full");
		} catch (KDException expected) {
		}
		String info = ResourceBalanceController.getMonitorInfo();
		// The monitor text puts the account line and the resourceCap line on separate lines,
		// joined by CRLF.
		assertTrue(info, info.contains("threadpoolmq: account mon1[using:2,quota:2,queued:1,max queue:1]"
				+ "\r\nresourceCap:[total:4,using:2]"));
		MonitorMetricInfo metric = null;
		// Scans every metric and keeps the last one for mq and mon1.
		for (Object o : ResourceBalanceController.getMonitorMetricInfo()) {
			MonitorMetricInfo m = (MonitorMetricInfo) o;
			if ("mq".equals(m.getResourceName()) && "mon1".equals(m.getAccountId())) {
				metric = m;
			}
		}
		assertNotNull(metric);
		// In order: max threads 4, quota 2, max queue 1, active 2, waiting 1, rejected 1, matching
		// the tasks above.
		assertEquals(Arrays.asList(4L, 2L, 1L, 2L, 1L, 1L), Arrays.asList(metric.getMaxThread(), metric.getQuota(),
				metric.getMaxQueueSize(), metric.getActive(), metric.getWaiting(), metric.getRejected()));
		release.countDown();
	}

	@Test
	public void eventsOncePerIntervalAndTimeoutRecycle() throws InterruptedException {
		MultiTenantResourceEvent event = MultiTenantResourceEvent.getInstance();
		// Same key twice: only the first message is logged; a different key is reported on its
		// own.
		EventReporter.report("dup-key", event, "dup-first");
		EventReporter.report("dup-key", event, "dup-second");
		EventReporter.report("dup-other", event, "dup-third");
		// The third event is awaited because logging can lag behind report, then the two dup-key
		// messages are checked.
		await("third event", () -> log().contains("dup-third"));
		assertTrue(log().contains("dup-first"));
		assertFalse(log().contains("dup-second"));

		set("bos.resource.threadpool.timeout.sch-bizjob", "1");
		set("bos.resource.threadpool.recycle.percent.sch-bizjob", "50");
		set("bos.resource.tenant.minproportion.sch-bizjob", "100");
		// With minproportion 100, one account may use all 4 threads; threads running past 1 s are
		// eligible for recycling, and 50 percent of 4 gives 2 to stop.
		KDThreadPoolExecutor pool = KDThreadPoolFactory.create(KDThreadPoolEnum.SCH_BIZJOB, 4, 4);
		// The trace id bound here shows up at the end of the worker's thread name, as the
		// assertion on task0 checks.
		RequestContext.create().setTraceId("recycletrace");
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger started = new AtomicInteger();
		AtomicInteger done = new AtomicInteger();
		List<String> stopped = Collections.synchronizedList(new ArrayList<>());
		for (int i = 0; i < 4; i++) {
			String name = "task" + i;
			// Only a task interrupted while waiting records its name and thread name, which is how
			// a recycled task shows.
			pool.execute(() -> {
				started.incrementAndGet();
				try {
					release.await();
				} catch (InterruptedException e) {
					stopped.add(name + " " + Thread.currentThread().getName());
				}
				done.incrementAndGet();
			});
			int count = i + 1;
			// Each task is started, and 5 ms pass, before the next is submitted, so start times
			// run task0 oldest to task3 newest.
			await("task started", () -> started.get() == count);
			Thread.sleep(5); // distinct start times
		}
		Thread.sleep(1100); // past the timeout of 1 s
		// Called directly rather than waiting for a scheduled run; it stops the 2 oldest timed-out
		// tasks, task0 and task1.
		pool.getResourceBalanceController().getRecycleManage().releaseTimeoutThread();
		await("two oldest stopped", () -> stopped.size() == 2);
		release.countDown();
		await("all tasks", () -> done.get() == 4);
		// Interrupts can land in any order, so the list is sorted before checking names.
		Collections.sort(stopped);
		// Worker thread names start with "sch-bizjob-" and end with "/" plus the submitter's trace
		// id.
		assertTrue(stopped.toString(), stopped.get(0).startsWith("task0 sch-bizjob-") && stopped.get(0).endsWith("/recycletrace"));
		assertTrue(stopped.toString(), stopped.get(1).startsWith("task1 ") && stopped.size() == 2);
	}
}
