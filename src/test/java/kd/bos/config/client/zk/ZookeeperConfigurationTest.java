/*
 * Checks that configuration observation follows ZooKeeper. With an in-process test server as
 * configUrl and a 50 ms observe interval, creating, changing and deleting the key's node must each
 * reach the observer as key=value, and deletion is reported as null. Each step waits up to 10
 * seconds, and the settings and the key's system property are cleared in finally.
 */
package kd.bos.config.client.zk;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

public class ZookeeperConfigurationTest {

	private static final String KEY = "zootest.cfg.key";

	@Test
	public void settingChangedInZooKeeperReachesObserver() throws Exception {
		try (TestingServer server = new TestingServer()) {
			// The root /cfg/ ends in a slash; node paths below spell out /cfg/ because the Curator
			// client for this URL connects with no root of its own.
			String url = server.getConnectString() + "/cfg/";
			System.setProperty("configUrl", url);
			System.setProperty("configuration.observe.interval.ms", "50");
			BlockingQueue<String> heard = new LinkedBlockingQueue<>();
			ConfigurationUtil.observeChange(KEY, (k, v) -> heard.add(k + "=" + v));

			// ZKFactory caches clients by trimmed URL, so any other caller with this URL shares
			// this client.
			CuratorFramework zk = ZKFactory.getZKClient(url);
			zk.create().forPath("/cfg/" + KEY, "v1".getBytes(StandardCharsets.UTF_8));
			assertEquals(KEY + "=v1", heard.poll(10, TimeUnit.SECONDS));
			zk.setData().forPath("/cfg/" + KEY, "v2".getBytes(StandardCharsets.UTF_8));
			assertEquals(KEY + "=v2", heard.poll(10, TimeUnit.SECONDS));
			zk.delete().forPath("/cfg/" + KEY);
			assertEquals(KEY + "=null", heard.poll(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("configUrl");
			System.clearProperty("configuration.observe.interval.ms");
			System.clearProperty(KEY);
		}
	}
}
