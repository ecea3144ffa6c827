/*
 * Starts ResourceBalanceControlService with system properties set once for the class. It checks
 * that account weights follow changes to bos.accounts and that pool metrics reach the captured
 * log. svc1's web proportion tracks the number of listed accounts: 2 give 50, 4 give 25 and 1
 * gives 100. The changes are picked up by polling, so the test awaits each one.
 */
package kd.bos.resource.balancer;

import static kd.bos.resource.balancer.PoolTestSupport.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.resource.balancer.quota.TenantWeightAndPriority;

public class ResourceBalanceControlServiceTest {

	private static final String[] KEYS = { "configuration.observe.interval.ms", Configs.MULTI_TENANT_RESOURCE_BALANCE_ENABLE,
			Configs.METRICS_REPORTER_INTERVAL, "bos.accounts" };

	@BeforeClass
	public static void settings() {
		// Loads PoolTestSupport so System.err is captured before the service starts logging.
		log();
		// read when the classes load: set before the service touches them
		System.setProperty(KEYS[0], "100");
		System.setProperty(KEYS[1], "true");
		System.setProperty(KEYS[2], "1");
		// Accounts are listed as account:tenant pairs, so svc1 starts with one other account.
		System.setProperty(KEYS[3], "svc1:t1,svc2:t1");
	}

	@AfterClass
	public static void clear() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
		RequestContext.set(null);
	}

	private static int proportion() {
		return TenantWeightAndPriority.getQuota("web", "svc1").getProportion();
	}

	@Test
	public void startWeighsAccountsFollowsChangesAndReportsMetrics() {
		ResourceBalanceControlService service = new ResourceBalanceControlService();
		service.start();
		assertTrue(service.isStarted());
		assertEquals(50, proportion());
		System.setProperty("bos.accounts", "svc1:t1,svc2:t1,svc3:t1,svc4:t2");
		// svc4 is on tenant t2 but still counts: 4 accounts give 100 / 4 = 25.
		await("accounts added", () -> proportion() == 25);
		System.setProperty("bos.accounts", "svc1:t1");
		// Only svc1 is left, so it gets all 100.
		await("accounts removed", () -> proportion() == 100);

		KDThreadPoolExecutor pool = KDThreadPoolFactory.create(KDThreadPoolEnum.WEB, 2, 2);
		asAccount("svc1");
		pool.execute(() -> {
		});
		// Running one task on the web pool for svc1 gives the reporter metrics to write, and they
		// show up in the captured log.
		await("metrics in the store", () -> log().contains("-multitenant-") && log().contains("accountId=svc1"));
	}
}
