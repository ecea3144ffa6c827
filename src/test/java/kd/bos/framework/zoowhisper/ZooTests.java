package kd.bos.framework.zoowhisper;

import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.LockSupport;

import redis.clients.jedis.Jedis;

/**
 * Test helpers: polling with a deadline, and a superzoo cluster of the test's own on the shared Redis.
 */
public class ZooTests {

	/**
	 * These pair by index with the values in useSuperzoo.
	 */
	private static final String[] SETTINGS = { "clusterName", "instanceId", "bos.zoowhisper.type",
			"redis.serversForCache", "redis.serversForSession", "bos.elect.lease.ms", "bos.living.timeout.seconds" };

	public static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in 20 s");
			}
			// The condition is checked every 50 ms until the 20 s deadline.
			LockSupport.parkNanos(50_000_000L);
		}
	}

	/**
	 * Sets this JVM up as instance instanceId of a new cluster using superzoo; returns the cluster name.
	 */
	public static String useSuperzoo(String instanceId) {
		// A random name keeps each test's keys apart, so cleanSuperzoo removes only its own keys.
		String cluster = "zootest-" + UUID.randomUUID();
		// A 900 ms lease and a 3 s living timeout let takeovers and dead-instance detection happen
		// well within await's 20 s.
		String[] values = { cluster, instanceId, "redis", "127.0.0.1:6379", "127.0.0.1:6379", "900", "3" };
		for (int i = 0; i < SETTINGS.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
		return cluster;
	}

	public static Jedis redis() {
		return new Jedis("127.0.0.1", 6379);
	}

	public static void cleanSuperzoo(String cluster) {
		try (Jedis jedis = redis()) {
			// This matches every key containing the cluster name, including keys of derived names
			// such as cluster + "-other".
			Set<String> keys = jedis.keys("*" + cluster + "*");
			if (!keys.isEmpty()) {
				jedis.del(keys.toArray(new String[0]));
			}
		}
		for (String key : SETTINGS) {
			System.clearProperty(key);
		}
	}
}
