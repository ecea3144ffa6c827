/*
 * Starts the whole server once per server type, jetty then tomcat, on a free port against a fresh
 * msgjet cluster in Redis. For each type it checks that a message published by a separate
 * RedisChannel reaches a WebSocket client on /msgwatch/. It then checks that stop leaves each
 * checked service stopped and the subscriber thread gone. tearDown deletes the cluster's Redis
 * keys and clears the server system properties, so later tests in the JVM see none of them.
 */
package kd.bos.framework.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Test;

import kd.bos.framework.preheat.PKTempTablePreheatService;
import kd.bos.framework.zoowhisper.ZooTests;
import kd.bos.instance.ServiceStatus;
import kd.bos.msgjet.MsgJetTestSupport;
import kd.bos.msgjet.channel.redis.RedisChannel;
import kd.bos.resource.balancer.ResourceBalanceControlService;

public class ServerStarterTest {

	@After
	public void tearDown() {
		ZooTests.cleanSuperzoo(MsgJetTestSupport.CLUSTER);
		MsgJetTestSupport.tearDown();
		System.clearProperty("server.host");
		System.clearProperty("server.port");
		System.clearProperty("server.type");
	}

	/** 订阅线程结束，即消息通道的订阅已结束 */
	public static boolean subscriberGone() {
		// Matches the subscriber thread by its exact name, spelled as it stands;
		// MsgJetSubscribeServiceTest uses this helper too.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MsgJetSubscirbe"));
	}

	@Test
	public void startServesMsgwatchOnJettyOrTomcatAndStopStopsTheServices() throws Exception {
		MsgJetTestSupport.setUp();
		System.setProperty("server.host", "127.0.0.1");
		// Port 0 lets the server take a free port; start returns the bound port, which the client
		// URL below uses.
		System.setProperty("server.port", "0");
		String token = MsgJetTestSupport.createSession();
		WebSocketClient wsc = new WebSocketClient();
		wsc.start();
		try {
			for (String type : new String[] { "jetty", "tomcat" }) {
				System.setProperty("server.type", type);
				int port = ServerStarter.start();
				assertTrue(ServiceStatus.isRpcServiceStarted());
				MsgJetTestSupport.Client client = MsgJetTestSupport.connect(wsc,
						"ws://127.0.0.1:" + port + "/msgwatch/?token=" + token + "&identifytype=" + type, null);
				// 另一个通道实例发布（如同另一个进程）；订阅是异步开始的，发到收到为止
				RedisChannel other = new RedisChannel();
				String got = null;
				for (long end = System.currentTimeMillis() + 10000; got == null && System.currentTimeMillis() < end;) {
					// The payload's first line carries the identify type that the client passed as
					// identifytype, and the client receives only the rest, "hello jetty" for the
					// jetty round.
					other.send(type + "\nhello " + type);
					got = client.messages.poll(200, TimeUnit.MILLISECONDS);
				}
				assertEquals("hello " + type, got);

				ServerStarter.stop();
				for (Service service : ServerStarter.services) {
					// 这两个服务的 stop 什么也不做
					if (!(service instanceof ResourceBalanceControlService || service instanceof PKTempTablePreheatService)) {
						assertFalse(service.getName(), service.isStarted());
					}
				}
				// Waiting for the subscriber thread to exit before the next round keeps the tomcat
				// round from being served by the jetty round's subscription.
				ZooTests.await(ServerStarterTest::subscriberGone);
			}
		} finally {
			wsc.stop();
		}
	}
}
