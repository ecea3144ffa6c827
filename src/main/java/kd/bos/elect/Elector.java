/*
 * Runs a lease-based leader election on the shared Redis: start runs one campaign on the calling
 * thread, then repeats it on a daemon scheduler thread. Each campaign either takes a free lease
 * key with SET NX PX or extends it through a script that touches only a key still holding this
 * instance's id. Listeners hear only changes of the master flag.
 */
package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * 集群内的选举：在共享Redis（redis.serversForCache）上以租约键 elect_集群名_选举名 选出master，值为master的实例id。
 * 租期为 bos.elect.lease.ms（默认15000毫秒），每三分之一租期master续约、其余实例争取租约；
 * master停止后，最迟一个租期后由另一个实例接替。
 */
public class Elector {

	private static final Log log = LogFactory.getLog(Elector.class);

	/** 租约仍属本实例时续约 */
	private static final String RENEW = "if redis.call('get', KEYS[1]) == ARGV[1] then "
			+ "return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end";

	private final String key;
	private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the scheduler thread writes it while any thread may read isMaster.
	 */
	private volatile boolean master;
	private ScheduledExecutorService es;

	Elector(String name) {
		this.key = "elect_" + Instance.getClusterName() + "_" + name;
	}

	public void registerListener(ElectorListener listener) {
		listeners.add(listener);
	}

	/**
	 * 立即参选一次，之后定期参选；重复调用无效
	 */
	public synchronized void start() {
		if (es != null) {
			return;
		}
		long lease = Long.getLong("bos.elect.lease.ms", 15000L);
		es = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Elector-" + key);
			t.setDaemon(true);
			return t;
		});
		campaign(lease);
		// With the default 15000 ms lease a campaign runs every 5000 ms, about three times per
		// lease. The lease must be at least 3 ms, because the scheduler rejects a zero delay.
		es.scheduleWithFixedDelay(() -> campaign(lease), lease / 3, lease / 3, TimeUnit.MILLISECONDS);
	}

	public boolean isMaster() {
		return master;
	}

	/**
	 * 当前的master；还没有master时其实例id为null
	 */
	public Master getMaster() {
		try (Jedis jedis = jedis()) {
			return new Master(jedis.get(key));
		}
	}

	private void campaign(long lease) {
		boolean won;
		String instanceId = Instance.getInstanceId();
		try (Jedis jedis = jedis()) {
			// SET succeeds only when no one holds the lease. Otherwise the script returns 1 only
			// if the key still holds this instance's id, so another instance's lease is never
			// extended.
			won = "OK".equals(jedis.set(key, instanceId, SetParams.setParams().nx().px(lease)))
					|| Long.valueOf(1).equals(jedis.eval(RENEW, 1, key, instanceId, String.valueOf(lease)));
		} catch (Exception e) {
			// 连不上Redis时不再自认master，免得出现两个master
			log.warn("elect " + key + " failed", e);
			won = false;
		}
		// Listeners fire only on a change; e.g. a master that renews every round is notified once.
		if (won == master) {
			return;
		}
		master = won;
		log.info("{} {} master of {}", instanceId, won ? "became" : "lost", key);
		for (ElectorListener listener : listeners) {
			try {
				if (won) {
					listener.notifyMaster();
				} else {
					listener.notifyLostMaster();
				}
			} catch (Exception e) {
				log.error("elector listener of " + key + " failed", e);
			}
		}
	}

	private static Jedis jedis() {
		return RedisFactory.getPool(System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null))).getResource();
	}

	public static class Master {

		private final String instanceId;

		Master(String instanceId) {
			this.instanceId = instanceId;
		}

		public String getInstanceId() {
			return instanceId;
		}
	}
}
