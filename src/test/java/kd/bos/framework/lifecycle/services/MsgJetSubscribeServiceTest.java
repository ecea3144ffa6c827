/*
 * Runs MsgJetSubscribeService against a Redis address with nothing listening and waits for its
 * subscriber thread to sit in a timed wait between retries. It checks two things: that the service
 * subscribes once Redis is reachable, and that stop ends a waiting retry without running out its
 * wait. Whether the service is subscribed is read with PUBSUB NUMSUB on the cluster's message
 * channel.
 */
package kd.bos.framework.lifecycle.services;

import java.net.ServerSocket;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;

import kd.bos.framework.lifecycle.ServerStarterTest;
import kd.bos.framework.zoowhisper.ZooTests;
import redis.clients.jedis.Jedis;

public class MsgJetSubscribeServiceTest {

	private final String cluster = ZooTests.useSuperzoo("msgjet-sub-test");

	@After
	public void tearDown() {
		ZooTests.cleanSuperzoo(cluster);
	}

	/** 订阅线程在两次尝试之间等待 */
	private static Thread waitingSubscriber() {
		// The one-element array carries the matched thread out of the lambda; the condition holds
		// only when exactly one such thread is in a timed wait.
		Thread[] found = new Thread[1];
		ZooTests.await(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("MsgJetSubscirbe") && t.getState() == Thread.State.TIMED_WAITING)
				.peek(t -> found[0] = t).count() == 1);
		return found[0];
	}

	private long subscribers() {
		try (Jedis jedis = ZooTests.redis()) {
			// NUMSUB returns a map from channel name to count as a string, so the count is parsed.
			return Long.parseLong(jedis.pubsubNumSub(cluster + "_msgchannel").get(cluster + "_msgchannel"));
		}
	}

	@Test
	public void startRetriesWhileRedisIsDownAndStopEndsTheSubscription() throws Exception {
		// Binding and then closing a server socket yields a local port on which nothing listens.
		try (ServerSocket down = new ServerSocket(0)) {
			System.setProperty("redis.serversForCache", "127.0.0.1:" + down.getLocalPort());
		}
		MsgJetSubscribeService service = new MsgJetSubscribeService();
		service.start();
		Thread subscriber = waitingSubscriber();
		// Redis回来了；代替30秒的等待结束
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		LockSupport.unpark(subscriber);
		ZooTests.await(() -> subscribers() == 1);
		service.stop();
		ZooTests.await(() -> subscribers() == 0 && ServerStarterTest.subscriberGone());

		// 等待重试时停止：不必等满30秒
		System.setProperty("redis.serversForCache", "127.0.0.1:1");
		service.start();
		waitingSubscriber();
		service.stop();
		ZooTests.await(ServerStarterTest::subscriberGone);
	}
}
