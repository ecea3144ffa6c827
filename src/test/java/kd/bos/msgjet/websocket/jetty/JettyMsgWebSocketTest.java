/*
 * Runs the shared msgwatch check against an embedded Jetty started with a recording listener,
 * handing it JettyMsgWebSocket::sendMessage as the way to push messages to connected sockets.
 */
package kd.bos.msgjet.websocket.jetty;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.msgjet.MsgJetTestSupport;

public class JettyMsgWebSocketTest {

	private final Server server = new Server();

	@Before
	public void setUp() {
		MsgJetTestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		MsgJetTestSupport.tearDown();
	}

	@Test
	public void msgwatchOnJetty() throws Exception {
		String url = MsgJetTestSupport.startJetty(server, new MsgJetTestSupport.RecordingListener());
		MsgJetTestSupport.checkMsgwatch(url, JettyMsgWebSocket::sendMessage);
	}
}
