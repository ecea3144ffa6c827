package kd.bos.resource.balancer;

import static kd.bos.resource.balancer.PoolTestSupport.*;

import org.junit.Test;

public class ManualHarnessTest {

	@Test
	public void test1PrintsMonitorInfoWhileTasksRun() throws InterruptedException {
		log();
		Thread harness = new Thread(kd.bos.resource.balancer.Test::test1, "test1");
		harness.start();
		// 8 threads, the account borrows up to half of them (quota 1), the other 96 tasks queue
		await("monitor info", () -> log().contains("xxxx")
				&& log().contains("threadpoolweb: account 1307271305870966784[using:4,quota:1,queued:96,max queue:100]"));
		// test1 ends by parking for minutes to watch; an interrupt ends the park
		do {
			// Interrupts again on each round, since an earlier interrupt may be used up before
			// test1 reaches its final park.
			harness.interrupt();
			harness.join(100);
		} while (harness.isAlive());
	}
}
