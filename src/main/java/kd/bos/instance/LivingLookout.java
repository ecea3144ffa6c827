/*
 * Keeps this instance's RPC address in a shared cache entry with an expiry and refreshes it on a
 * daemon thread; other instances test liveness by whether that entry still exists.
 */
package kd.bos.instance;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实例存活：实例上报RPC地址后在共享Redis（缓存区域 living）中登记，键为 living_集群名_实例id，
 * 过期时间 bos.living.timeout.seconds（默认30秒），每三分之一过期时间续期。
 * 停止的实例最迟在过期时间后不再算存活。
 */
public class LivingLookout {

	private static final Log log = LogFactory.getLog(LivingLookout.class);
	private static final String RPC = "rpc";

	/**
	 * volatile because the heartbeat thread reads what register writes.
	 */
	private static volatile String rpcIpPort;
	private static ScheduledExecutorService es;

	private LivingLookout() {
	}

	public static boolean isInstanceAlive(String instanceId) {
		return cache().contains(key(instanceId));
	}

	/**
	 * 实例的RPC地址 ip:port；实例不存活时为null
	 */
	public static String getRpcIpPort(String instanceId) {
		return cache().get(key(instanceId), RPC);
	}

	/**
	 * synchronized: a repeat call updates the address and writes the entry at once, but the
	 * scheduling happens only on the first call.
	 */
	static synchronized void register(String ipPort) {
		rpcIpPort = ipPort;
		// Writes immediately so the instance counts as alive before the first period passes.
		heartbeat();
		if (es == null) {
			es = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "LivingLookout");
				t.setDaemon(true);
				return t;
			});
			// For example, 30 s gives 10000 ms; the timeout must be at least 1, since a zero
			// period is rejected.
			long period = timeout() * 1000L / 3;
			es.scheduleWithFixedDelay(LivingLookout::heartbeat, period, period, TimeUnit.MILLISECONDS);
		}
	}

	private static void heartbeat() {
		try {
			cache().put(key(Instance.getInstanceId()), RPC, rpcIpPort, timeout(), TimeUnit.SECONDS);
		} catch (Exception e) {
			log.warn("living registration failed", e);
		}
	}

	private static int timeout() {
		return Integer.getInteger("bos.living.timeout.seconds", 30);
	}

	private static String key(String instanceId) {
		return "living_" + Instance.getClusterName() + "_" + instanceId;
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("living");
	}
}
