/*
 * Tests MsgwatchEndpoint in two ways: on an embedded Tomcat whose WebSocket container is set up by
 * WsSci, and directly against dynamic-proxy sessions. In the Tomcat test, the listener class comes
 * from the websocket.listener.config system property. The proxy test opens a session whose
 * getAsyncRemote throws, as a closed session does, ahead of an open one. It then checks that
 * sendMessage still delivers to the open session. Each test gets a fresh temporary Tomcat base
 * directory and the property, and tearDown removes both.
 */
package kd.bos.msgjet.websocket.tomcat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.msgjet.MsgJetTestSupport;

public class MsgwatchEndpointTest {

	private final Tomcat tomcat = new Tomcat();
	private File baseDir;

	@Before
	public void setUp() throws Exception {
		MsgJetTestSupport.setUp();
		// Set before Tomcat starts so the endpoint can find the recording listener by class name;
		// cleared in tearDown so later tests do not see it.
		System.setProperty("websocket.listener.config", MsgJetTestSupport.RecordingListener.class.getName());
		baseDir = Files.createTempDirectory("msgjet-tomcat").toFile();
	}

	@After
	public void tearDown() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		FileUtils.deleteDirectory(baseDir);
		System.clearProperty("websocket.listener.config");
		MsgJetTestSupport.tearDown();
	}

	@Test
	public void msgwatchOnTomcatWithServiceLoadedListener() throws Exception {
		tomcat.setBaseDir(baseDir.getPath());
		// Port 0 lets the system pick a free port, which is read back from the connector once
		// Tomcat has started.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		// Hands WsSci the endpoint class directly, as an annotation scan would, so the container
		// registers it under its path.
		context.addServletContainerInitializer(new WsSci(), Collections.singleton(MsgwatchEndpoint.class));
		// Tomcat的过滤器（WsFilter）只对映射到servlet的请求生效
		Tomcat.addServlet(context, "none", new HttpServlet() {
		});
		context.addServletMappingDecoded("/", "none");
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.start();
		String url = "ws://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/msgwatch/";
		MsgJetTestSupport.checkMsgwatch(url, MsgwatchEndpoint::sendMessage);
	}

	/** 集合中的一个会话在打开检查之后关闭（发送抛出异常）：其余会话照样收到消息 */
	@Test
	public void sendMessageReachesTheOtherSessionsWhenOneHasClosed() throws Exception {
		Map<String, List<String>> params = new HashMap<>();
		params.put("token", Collections.singletonList(MsgJetTestSupport.createSession()));
		params.put("identifytype", Collections.singletonList("identF"));
		params.put("listenerType", Collections.singletonList("none")); // 不触发监听器
		// getHeaders gives an empty map; every other call on the handshake proxy, such as the
		// parameter map lookup, gives params.
		HandshakeRequest request = proxy(HandshakeRequest.class,
				(p, m, a) -> m.getName().equals("getHeaders") ? Collections.emptyMap() : params);
		List<String> sent = new ArrayList<>();
		// A null sent list makes this session's getAsyncRemote throw, as a session does when it
		// closes after the open check.
		Session closed = session(1, request, null);
		Session open = session(2, request, sent); // hash在后：集合中排在关闭的会话之后
		MsgwatchEndpoint endpoint = new MsgwatchEndpoint();
		// No endpoint config is passed; the handshake request reaches the endpoint only through
		// the session's user properties.
		endpoint.onOpen(closed, null);
		endpoint.onOpen(open, null);
		MsgwatchEndpoint.sendMessage("identF", "hello");
		// Both sessions are closed so neither stays registered for other tests.
		endpoint.onClose(closed, null);
		endpoint.onClose(open, null);
		// Exactly one "hello": the failing session recorded nothing, and the exception did not
		// stop delivery to the open session.
		assertEquals(Arrays.asList("hello"), sent);
	}

	/** Tomcat会话的替身；sent 为null时如已关闭的会话，getAsyncRemote 抛出 IllegalStateException */
	private static Session session(int hash, HandshakeRequest request, List<String> sent) {
		// Keyed by the HandshakeRequest class name, the key under which the session's user
		// properties carry the handshake request.
		Map<String, Object> props = Collections.singletonMap(HandshakeRequest.class.getName(), request);
		RemoteEndpoint.Async remote = proxy(RemoteEndpoint.Async.class, (p, m, a) -> {
			// Any call on the async remote records its first argument as sent text, whichever send
			// method the endpoint uses.
			sent.add((String) a[0]);
			return null;
		});
		return proxy(Session.class, (p, m, a) -> {
			switch (m.getName()) {
			// Always true, so the open check passes and the only failure comes from
			// getAsyncRemote.
			case "isOpen":
				return true;
			case "getUserProperties":
				return props;
			case "getAsyncRemote":
				if (sent == null) {
					throw new IllegalStateException("The WebSocket session has been closed");
				}
				return remote;
			// A fixed hashCode decides where each session sits in a hash-based collection; with
			// identity equals, the two proxies stay distinct.
			case "hashCode":
				return hash;
			case "equals":
				return p == a[0];
			default:
				return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		// Each proxy implements only the given interface, loaded with this test's class loader.
		return (T) Proxy.newProxyInstance(MsgwatchEndpointTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
