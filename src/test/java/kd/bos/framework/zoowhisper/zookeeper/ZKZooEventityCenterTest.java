/*
 * Runs ZKZooEventityCenter against an in-process Curator TestingServer, chosen by setting a region
 * property to the server's connect string with a /zt chroot. It sets nodes in three ways and reads
 * them back. It watches /dir with an init callback and change events, and deletes nodes, including
 * a second delete of a missing node that must not throw. It also checks that empty and null names
 * are rejected and that the directory can be deleted. Unlike superzoo, a deleted value reaches the
 * listener as the string null.
 */
package kd.bos.framework.zoowhisper.zookeeper;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.zoowhisper.ZooTests;

public class ZKZooEventityCenterTest {

	private static final String REGION = "zootest.zk.region";

	@Test
	public void nodesAndWatchOverZooKeeper() throws Exception {
		try (TestingServer server = new TestingServer()) {
			String url = server.getConnectString() + "/zt";
			System.setProperty(REGION, url);
			ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
			assertTrue(center instanceof ZKZooEventityCenter);
			assertEquals("zookeeper@" + url, center.getAddress(REGION));

			// The plain setNode is awaited below rather than checked at once; the two calls with
			// false both write eph, so the later value e2 wins.
			center.setNode(REGION, "/dir", "sched", "s1");
			center.setNode(REGION, "/dir", "eph", "e1", false);
			center.setNode(REGION, "/dir", "eph", "e2", false);
			center.setNodeWithPersistent(REGION, "/dir", "per", "p1");
			ZooTests.await(() -> center.existsNode(REGION, "/dir", "sched"));
			assertTrue(center.existsNode(REGION, "/dir/eph"));
			assertEquals("e2", center.getNodeValue(REGION, "/dir", "eph"));
			Map<String, String> nodes = new HashMap<>();
			nodes.put("sched", "s1");
			nodes.put("eph", "e2");
			nodes.put("per", "p1");
			assertEquals(nodes, center.getChildren(REGION, "/dir"));
			assertEquals(nodes.keySet(), new HashSet<>(center.getChildrenNames(REGION, "/dir")));

			Map<String, String> initial = new HashMap<>();
			// A blocking queue lets each change be awaited in order with a 10 s timeout.
			BlockingQueue<String> heard = new LinkedBlockingQueue<>();
			center.addWatch(REGION, "/dir", new NodeChangeListenerWithInit() {
				public void init(Map<String, String> all) {
					initial.putAll(all);
				}

				public void onChange(String path, String value) {
					heard.add(path + "=" + value);
				}
			});
			assertEquals(nodes, initial);
			center.setNodeWithPersistent(REGION, "/dir", "per", "p2");
			assertEquals("per=p2", heard.poll(10, TimeUnit.SECONDS));
			center.deleteNode(REGION, "/dir", "per");
			assertEquals("per=null", heard.poll(10, TimeUnit.SECONDS));
			assertNull(center.getNodeValue(REGION, "/dir", "per"));
			// Deleting a node that is already gone must not throw.
			center.deleteNode(REGION, "/dir", "per");

			assertThrows(IllegalArgumentException.class, () -> center.setNode(REGION, "/dir", "", "x"));
			assertThrows(IllegalArgumentException.class, () -> center.setNodeWithPersistent(REGION, "/dir", null, "x"));
			center.deleteDirectory(REGION, "/dir");
			assertFalse(center.existsNode(REGION, "/dir"));
			// Listing a deleted directory gives an empty list rather than an error.
			assertEquals(Arrays.asList(), center.getChildrenNames(REGION, "/dir"));
			assertTrue(center.getChildren(REGION, "/dir").isEmpty());
		} finally {
			System.clearProperty(REGION);
		}
	}
}
