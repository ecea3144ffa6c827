/*
 * Checks superzoo master takeover and the sweep of a dead instance. The test makes this JVM a
 * cluster instance whose election lease is held by another id. It plants an ephemeral node
 * /zt/dir/n1 and a watch on /zt/dir/, both owned by a dead instance. While not master, the
 * master-side RPC handlers must refuse calls. After the lease is cut to 200 ms, this instance must
 * become master, notify the watcher of n1, delete n1, and drop the dead instance's ephemeral paths
 * and its watch.
 */
package kd.bos.framework.zoowhisper.superzoo;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.zoowhisper.ZooTests;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.framework.zoowhisper.superzoo.rpc.MessageCenterMasterService;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.instance.LivingLookout;
import kd.bos.instance.ServiceStatus;
import redis.clients.jedis.Jedis;

public class MasterSweepTest {

	private static final String ME = "zootest-master";
	private static final String DEAD = "zootest-dead";
	private final String cluster = ZooTests.useSuperzoo(ME);

	@After
	public void clean() {
		ZooTests.cleanSuperzoo(cluster);
	}

	@Test
	public void takesOverFromStoppedMasterAndSweepsDeadInstance() {
		String lease = "elect_" + cluster + "_SuperzooListener_elector";
		try (Jedis jedis = ZooTests.redis()) {
			// Set without expiry, so the other id holds the lease until the pexpire below.
			jedis.set(lease, "zootest-other-master");
			// a dead instance left an ephemeral node and a watch
			jedis.sadd("zooeventify_" + cluster + "_data_map_Ephemeral" + DEAD, "/zt/dir/n1");
		}
		ServiceStatus.setRpcServiceStarted("127.0.0.1:1");
		StoreManager store = StoreManager.getInstance("");
		store.saveNode("/zt/dir/", "n1", "v", false);
		store.saveNodeWatchPath(DEAD, "/zt/dir/");
		store.saddInstance(DEAD);
		ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
		List<String> heard = new CopyOnWriteArrayList<>();
		center.addWatch("", "/zt/dir", (path, value) -> heard.add(path));

		assertFalse(ElectorManager.isMaster());
		// Both master-side handlers throw KDException when this instance is not master.
		assertThrows(KDException.class, () -> MessageCenterMasterService.notifyNodeChange(ME, "/zt/dir/n1"));
		assertThrows(KDException.class, () -> MessageCenterMasterService.notifyUpdateWatchList(ME, "/zt/dir/"));

		// the other master stops renewing: its lease runs out and this instance takes over
		try (Jedis jedis = ZooTests.redis()) {
			jedis.pexpire(lease, 200);
		}
		// the sweep notifies before it drops the dead instance's ephemeral paths
		ZooTests.await(() -> heard.contains("n1") && store.getEphemeralPaths(DEAD).isEmpty());
		assertTrue(ElectorManager.isMaster());
		assertTrue(LivingLookout.isInstanceAlive(ME));
		assertFalse(LivingLookout.isInstanceAlive(DEAD));
		assertFalse(store.existsNode("/zt/dir/n1"));
		assertTrue(store.getEphemeralPaths(DEAD).isEmpty());
		// After the sweep only this instance watches /zt/dir/; the dead instance has been removed
		// from the set.
		assertEquals(java.util.Collections.singleton(ME), store.getPathWatchList().get("/zt/dir/"));
	}
}
