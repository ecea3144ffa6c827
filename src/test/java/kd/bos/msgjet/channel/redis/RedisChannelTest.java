/*
 * Checks that a message sent through one RedisChannel instance reaches a browser connected over
 * WebSocket to an embedded Jetty. It reaches the browser through the subscription that the
 * factory's channel opens on its own daemon thread. Messages are text of the form identify type,
 * newline, body. The browser is connected with identify type identZ, so it receives identZ
 * messages and messages with an empty identify type, but not heartbeats or other identify types.
 */
package kd.bos.msgjet.channel.redis;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.msgjet.MsgJetTestSupport;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelFactory;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.msgjet.impl.MsgReceiveImpl;

public class RedisChannelTest {

	/**
	 * Jetty server that hosts the msgwatch endpoint the browser client connects to.
	 */
	private final Server server = new Server();
	private final WebSocketClient wsc = new WebSocketClient();

	@Before
	public void setUp() {
		MsgJetTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		wsc.stop();
		server.stop();
		MsgJetTestSupport.tearDown();
	}

	@Test
	public void sendOnOneNodeReachesBrowserThroughSubscription() throws Exception {
		String url = MsgJetTestSupport.startJetty(server, null);
		wsc.start();
		// The identifytype query parameter is identZ, which is why the messages below start with
		// "identZ\n" to reach this connection.
		MsgJetTestSupport.Client browser = MsgJetTestSupport.connect(wsc,
				url + "?token=" + MsgJetTestSupport.createSession() + "&identifytype=identZ", null);

		// 如 MsgJetSubscribeService：注册接收者、启动心跳、在自己的线程上订阅
		MsgReceiveListener.register(new MsgReceiveImpl());
		SubPubHeartbeat.start();
		// Daemon, so the subscriber thread cannot keep the JVM running once the tests end.
		Thread subscriber = new Thread(() -> ChannelFactory.getChannel().registerCustomer());
		subscriber.setDaemon(true);
		subscriber.start();

		// 另一个节点的通道实例发送；订阅就绪前发送的消息会丢失，所以重复发送直到收到
		RedisChannel otherNode = new RedisChannel();
		String received = null;
		// Up to 10 seconds, with one send per 200 ms poll, so at most about 50 copies are sent
		// before the subscription is ready; a later copy can still be queued when the loop exits.
		long deadline = System.currentTimeMillis() + 10_000;
		while (received == null && System.currentTimeMillis() < deadline) {
			otherNode.send("identZ\nfrom another node");
			received = browser.messages.poll(200, TimeUnit.MILLISECONDS);
		}
		assertEquals("from another node", received);
		// Drops extra copies left over from the retries so the next assertion sees only the
		// messages sent below.
		browser.messages.clear();

		otherNode.send(SubPubHeartbeat.HEARTBEAT);
		otherNode.send("identOther\nnot for this browser");
		otherNode.send("\nto every browser");
		// next() returns the first message to arrive, so it equals the broadcast only if the
		// heartbeat and the identOther message, sent earlier, were both dropped.
		assertEquals("heartbeats and other identify types are not delivered", "to every browser", browser.next());
	}
}
