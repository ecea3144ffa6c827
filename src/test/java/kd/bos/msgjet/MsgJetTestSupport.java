/*
 * Shared pieces for msgjet tests: a cluster in Redis under a random name, sessions written
 * straight into Redis, an embedded Jetty serving JettyMsgWebSocket on /msgwatch/, a browser-side
 * client, and a listener that records events. setUp must run before a server starts so the cluster
 * and Redis properties are in place, and tearDown deletes every key under the cluster prefix.
 * checkMsgwatch joins them. It takes the URL of a running /msgwatch/ endpoint and a callback that
 * pushes a message to one identify type, or to all connections when that is null, and runs the
 * same checks against either server.
 */
package kd.bos.msgjet;

import static org.junit.Assert.assertEquals;

import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.msgjet.websocket.jetty.JettyMsgWebSocket;
import redis.clients.jedis.Jedis;

/**
 * msgjet测试的公共部分：Redis上的集群和会话（按README的布局手工创建）、浏览器客户端、嵌入的Jetty
 */
public class MsgJetTestSupport {

	/**
	 * Random per JVM, so keys do not collide with other runs on the shared Redis; the value stays
	 * fixed for the life of the class.
	 */
	public static final String CLUSTER = "msgjet-test-" + UUID.randomUUID();

	public static void setUp() {
		System.setProperty("clusterName", CLUSTER);
		System.setProperty("redis.serversForSession", "127.0.0.1:6379");
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
	}

	public static void tearDown() {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// The pattern CLUSTER:* covers both the session hashes and the sessionids index that
			// createSession writes.
			jedis.keys(CLUSTER + ":*").forEach(jedis::del);
		}
		System.clearProperty("clusterName");
		System.clearProperty("redis.serversForSession");
		System.clearProperty("redis.serversForCache");
	}

	/** 创建一个存活的会话，返回它的token */
	public static String createSession() {
		// The token is the UUID's 32 hex characters with the dashes removed.
		String token = UUID.randomUUID().toString().replace("-", "");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// The 60 s expiry limits how long the session hash outlives a test that skips
			// tearDown.
			jedis.hset(CLUSTER + ":session:" + token, "accountId", "1001");
			jedis.expire(CLUSTER + ":session:" + token, 60);
			// The index under sessionids maps the token to its account value;
			// SessionManagerServiceTest sweeps entries of this index.
			jedis.hset(CLUSTER + ":sessionids", token, "kingtest@@@1001");
		}
		return token;
	}

	/** 嵌入的Jetty：每个连接一个 JettyMsgWebSocket，注册 listener；返回 ws://.../msgwatch/ */
	public static String startJetty(Server server, WebSocketListener listener) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				// The creator runs on each upgrade, so each connection gets its own socket; with a
				// null listener none is registered.
				factory.setCreator((req, resp) -> {
					JettyMsgWebSocket socket = new JettyMsgWebSocket();
					if (listener != null) {
						socket.registerListener(listener);
					}
					return socket;
				});
			}
		}), "/msgwatch/*");
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so the connector binds a free one, read back after start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		// getLocalPort gives the bound port only once server.start has run.
		return "ws://127.0.0.1:" + connector.getLocalPort() + "/msgwatch/";
	}

	/** 一个浏览器连接 */
	@WebSocket
	public static class Client {
		/**
		 * Filled on the WebSocket client's thread and drained by the test with timeouts.
		 */
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		/**
		 * Completes with the close status code, for example 4001 for an unknown token in
		 * checkMsgwatch.
		 */
		public final CompletableFuture<Integer> closed = new CompletableFuture<>();
		public Session session;

		@OnWebSocketMessage
		public void onMessage(String msg) {
			messages.add(msg);
		}

		@OnWebSocketClose
		public void onClose(int code, String reason) {
			closed.complete(code);
		}

		public String next() throws InterruptedException {
			// Returns null after 5 s with no message, which the caller's assertEquals then
			// reports.
			return messages.poll(5, TimeUnit.SECONDS);
		}
	}

	public static Client connect(WebSocketClient wsc, String url, HttpCookie cookie) throws Exception {
		Client client = new Client();
		ClientUpgradeRequest request = new ClientUpgradeRequest();
		if (cookie != null) {
			request.setCookies(Collections.singletonList(cookie));
		}
		// Waits up to 5 s for the handshake; a failed upgrade comes out as an exception from get.
		client.session = wsc.connect(client, URI.create(url), request).get(5, TimeUnit.SECONDS);
		return client;
	}

	/** 记下听到的事件 */
	public static class RecordingListener implements WebSocketListener {
		/**
		 * Static, so it is shared across tests and servers; a leftover event from an earlier check
		 * would be the first one next returns.
		 */
		public static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		@Override
		public String getType() {
			return null;
		}

		@Override
		public void onConnect(WebSocketObject ws) {
			// Each event string holds the kind, the session id (the token) and the identify type,
			// which checkMsgwatch compares exactly.
			events.add("connect " + ws.getSessionId() + " " + ws.getIdentifyType());
		}

		@Override
		public void onMessage(WebSocketObject ws, String msg) {
			events.add("message " + ws.getSessionId() + " " + ws.getIdentifyType() + " " + msg);
		}

		@Override
		public void onClose(WebSocketObject ws) {
			events.add("close " + ws.getSessionId() + " " + ws.getIdentifyType());
		}

		static String next() throws InterruptedException {
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Jetty和Tomcat的 /msgwatch/ 的同一套检查：有效token的连接收到推送、监听器听到连接消息和关闭、
	 * 无效token被4001关闭、tenantsessionkey指向的cookie中的token有效
	 */
	public static void checkMsgwatch(String url, BiConsumer<String, String> sendMessage) throws Exception {
		String token = createSession();
		WebSocketClient wsc = new WebSocketClient();
		wsc.start();
		try {
			// Connection a authenticates with the token in the query string.
			Client a = connect(wsc, url + "?token=" + token + "&identifytype=identA", null);
			assertEquals("connect " + token + " identA", RecordingListener.next());
			sendMessage.accept("identA", "hello");
			assertEquals("hello", a.next());
			a.session.getRemote().sendString("ping");
			assertEquals("message " + token + " identA ping", RecordingListener.next());
			a.session.close();
			assertEquals("close " + token + " identA", RecordingListener.next());

			// With an unknown token the handshake still completes and the server then closes with
			// 4001, so connect returns before the close is seen.
			Client b = connect(wsc, url + "?token=nosuchsession", null);
			assertEquals(4001, (int) b.closed.get(5, TimeUnit.SECONDS));

			// tenantsessionkey names the cookie, kdsid here, that carries the token.
			Client c = connect(wsc, url + "?tenantsessionkey=kdsid&identifytype=identC", new HttpCookie("kdsid", token));
			assertEquals("connect " + token + " identC", RecordingListener.next());
			// A null identify type sends to every connection; c is the only one still open, since
			// a was closed.
			sendMessage.accept(null, "to all");
			assertEquals("to all", c.next());
		} finally {
			wsc.stop();
		}
	}
}
