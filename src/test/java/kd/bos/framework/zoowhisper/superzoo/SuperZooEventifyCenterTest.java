/*
 * Exercises SuperZooEventifyCenter, which the factory returns once useSuperzoo has configured a
 * cluster over Redis. The test walks a node's life. A watch's init callback sees an existing
 * persistent node. Queued slave notifications are delivered once the RPC service is marked
 * started. An ephemeral node is set, read, listed and deleted, each with a matching change event.
 * The test also covers rejection of an empty node name, a read of another cluster's data map, and
 * directory deletion. Listeners hear a deleted node's value as #nullstring#.
 */
package kd.bos.framework.zoowhisper.superzoo;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.zoowhisper.ZooTests;
import kd.bos.framework.zoowhisper.superzoo.m.LocalWatchListManager;
import kd.bos.framework.zoowhisper.superzoo.rpc.EndPointInvokeUtil;
import kd.bos.instance.ServiceStatus;
import redis.clients.jedis.Jedis;

public class SuperZooEventifyCenterTest {

	private static final String ME = "zootest-center";
	private final String cluster = ZooTests.useSuperzoo(ME);

	@After
	public void clean() {
		ZooTests.cleanSuperzoo(cluster);
	}

	@Test
	public void nodesAndWatchOverRedis() {
		ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
		assertTrue(center instanceof SuperZooEventifyCenter);
		// The address is the store type followed by the Redis server that useSuperzoo configured.
		assertEquals("redis@127.0.0.1:6379", center.getAddress(""));
		center.setNodeWithPersistent("", "/zt/dir", "per", "p1");

		Map<String, String> initial = new HashMap<>();
		List<String> heard = new CopyOnWriteArrayList<>();
		center.addWatch("", "/zt/dir", new NodeChangeListenerWithInit() {
			public void init(Map<String, String> all) {
				initial.putAll(all);
			}

			public void onChange(String path, String value) {
				heard.add(path + "=" + value);
			}
		});
		// init receives the existing children keyed by child name, not full path, before any
		// change is reported.
		assertEquals(Collections.singletonMap("per", "p1"), initial);
		// a queued notification whose listener fails leaves the queue to the next one
		center.addWatch("", "/zt/bad", (p, v) -> {
			// NoClassDefFoundError is an Error, not an Exception, so the queue must survive more
			// than ordinary exceptions.
			throw new NoClassDefFoundError(p);
		});
		EndPointInvokeUtil.notifySlaveNodeChangeEvent(Collections.singleton(ME), "/zt/bad/n");
		EndPointInvokeUtil.notifySlaveNodeChangeEvent(Collections.singleton(ME), "/zt/dir/q");
		// the watch was queued for the master until the RPC service is up
		ServiceStatus.setRpcServiceStarted("127.0.0.1:1");
		ZooTests.await(() -> LocalWatchListManager.getWatchSet("/zt/dir/x").contains(ME));
		ZooTests.await(() -> heard.contains("q=#nullstring#"));

		// A trailing slash on the directory still yields child eph, as the later reads without the
		// slash show.
		center.setNode("", "/zt/dir/", "eph", "e1");
		ZooTests.await(() -> heard.contains("eph=e1"));
		assertEquals("e1", center.getNodeValue("", "/zt/dir", "eph"));
		assertTrue(center.existsNode("", "/zt/dir/eph"));
		assertTrue(center.existsNode("", "/zt/dir", "per"));
		Map<String, String> nodes = new HashMap<>(initial);
		nodes.put("eph", "e1");
		assertEquals(nodes, center.getChildren("", "/zt/dir"));
		assertEquals(nodes.keySet(), new java.util.HashSet<>(center.getChildrenNames("", "/zt/dir")));

		center.deleteNode("", "/zt/dir", "eph");
		ZooTests.await(() -> heard.contains("eph=#nullstring#"));
		assertFalse(center.existsNode("", "/zt/dir", "eph"));
		assertThrows(IllegalArgumentException.class, () -> center.setNode("", "/zt/dir", "", "x"));

		try (Jedis jedis = ZooTests.redis()) {
			// Writes straight into the other cluster's data map hash, named from the zooeventify_
			// prefix, the cluster and _data_map, with the full node path as field.
			jedis.hset("zooeventify_" + cluster + "-other_data_map", "/zt/dir/o", "v");
		}
		assertEquals(Collections.singletonMap("o", "v"),
				center.getChildrenForCrossCluster("", cluster + "-other", "/zt/dir"));

		// Removes the persistent node as well, so the directory ends with no children.
		center.deleteDirectory("", "/zt/dir");
		assertTrue(center.getChildren("", "/zt/dir").isEmpty());
		assertFalse(center.existsNode("", "/zt/dir/per"));
	}
}
