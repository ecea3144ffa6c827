/*
 * Feeds ResourceRecycleService a JSON list of recycle tasks through bos.resource.recycle. It
 * checks that the service runs the valid periodic tasks, keeps running a task after that task
 * throws, and runs nothing after stop. The service creates the task classes by name, so they
 * report through static counters.
 */
package kd.bos.framework.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import kd.bos.framework.zoowhisper.ZooTests;

public class ResourceRecycleServiceTest {

	static final AtomicInteger runs = new AtomicInteger();
	static final AtomicInteger failures = new AtomicInteger();

	public static class Counting implements Runnable {
		@Override
		public void run() {
			runs.incrementAndGet();
		}
	}

	public static class Failing implements Runnable {
		@Override
		public void run() {
			failures.incrementAndGet();
			throw new IllegalStateException("recycle failed");
		}
	}

	@After
	public void tearDown() {
		System.clearProperty("bos.resource.recycle");
	}

	private static String task(String runableClass, String interval) {
		// Builds one task entry; the interval is passed as a string, so a non-numeric value can be
		// tried.
		return "{\"runableClass\":\"" + runableClass + "\",\"interval_second\":\"" + interval + "\",\"taskName\":\"t\"}";
	}

	@Test
	public void startsConfiguredTasksSkipsBadEntriesAndStops() throws Exception {
		// Three of the five entries are bad: a missing class, a non-numeric interval "x", and
		// String, which is not a Runnable; only Counting and Failing, each at 1 s, should run.
		System.setProperty("bos.resource.recycle", "[" + task("no.such.Task", "1") + ","
				+ task(Counting.class.getName(), "x") + "," + task(String.class.getName(), "1") + ","
				+ task(Counting.class.getName(), "1") + "," + task(Failing.class.getName(), "1") + "]");
		ResourceRecycleService service = new ResourceRecycleService();
		service.start();
		assertTrue(service.isStarted());
		// 失败的一次之后照常运行下一次
		ZooTests.await(() -> runs.get() >= 2 && failures.get() >= 2);
		service.stop();
		int ran = runs.get();
		int failed = failures.get();
		// 1.5 s spans more than one 1 s interval, so a task still scheduled after stop would raise
		// a counter.
		Thread.sleep(1500);
		assertEquals(ran, runs.get());
		assertEquals(failed, failures.get());
	}
}
