/*
 * Drives SessionManagerService, with a one-second sweep interval, against the session index hash
 * in Redis. While another instance holds the election key the service removes nothing. Once that
 * key is deleted this instance takes over. It then removes index entries whose session hash no
 * longer exists and reports each to SessionTimeoutListener.destroyed, while entries with a live
 * session hash stay. The last part repeats the check with lightweightdeploy set to false.
 */
package kd.bos.framework.lifecycle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.framework.zoowhisper.ZooTests;
import kd.bos.web.SessionTimeoutListener;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class SessionManagerServiceTest {

	private final String cluster = ZooTests.useSuperzoo("sm-test");
	private final String index = cluster + ":sessionids";

	@After
	public void tearDown() {
		ZooTests.cleanSuperzoo(cluster);
		System.clearProperty("sessionmanager.sleepsecond");
		System.clearProperty("lightweightdeploy");
	}

	@Test
	public void masterRemovesExpiredSessionsAndCallsListenersNonMasterDoesNothing() throws Exception {
		System.setProperty("sessionmanager.sleepsecond", "1");
		try (Jedis jedis = ZooTests.redis()) {
			// 另一个实例是master
			jedis.set("elect_" + cluster + "_SessionManagerService_elector", "other", SetParams.setParams().px(60000));
			jedis.hset(index, "dead1", "kingtest@@@1001");
			jedis.hset(index, "live", "1001");
			jedis.hset(cluster + ":session:live", "accountId", "1001");
			jedis.expire(cluster + ":session:live", 60);
			SessionManagerService service = new SessionManagerService();
			service.start();
			try {
				// Null after 1.5 s, more than one sweep interval, means no sweep removed anything
				// while this instance was not master.
				assertNull(SessionTimeoutListener.destroyed.poll(1500, TimeUnit.MILLISECONDS));
				assertTrue(jedis.hexists(index, "dead1"));

				// master的租约到期，本实例接替
				jedis.del("elect_" + cluster + "_SessionManagerService_elector");
				assertEquals("dead1", SessionTimeoutListener.destroyed.poll(10, TimeUnit.SECONDS));
				assertTrue(!jedis.hexists(index, "dead1") && jedis.hexists(index, "live"));

				// 非轻量部署：分批以管道检查
				System.setProperty("lightweightdeploy", "false");
				// dead2 has no session hash, so it counts as expired; live keeps its hash with a
				// 60 s expiry.
				jedis.hset(index, "dead2", "1001");
				assertEquals("dead2", SessionTimeoutListener.destroyed.poll(10, TimeUnit.SECONDS));
				// 管道里的删除在这一批结束时才执行
				ZooTests.await(() -> !jedis.hexists(index, "dead2"));
				assertTrue(jedis.hexists(index, "live"));
			} finally {
				service.stop();
			}
		}
	}
}
