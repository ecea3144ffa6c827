package kd.bos.msgjet.websocket.tomcat;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpServlet;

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
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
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
}
