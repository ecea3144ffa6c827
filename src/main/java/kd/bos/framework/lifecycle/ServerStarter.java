/*
 * Boots the node. main registers a shutdown hook that calls stop, then start launches every
 * lifecycle service, brings up an embedded web server serving the message websocket and the
 * endpoint-invocation servlet, and reports host:port to ServiceStatus. The web server is chosen on
 * each start, and each variant leaves a close action in web that stop runs before stopping the
 * services. start and stop are synchronized on the class, so they do not interleave. The port
 * returned is the one actually bound, which differs from the configured value when that value is
 * 0.
 */
package kd.bos.framework.lifecycle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import javax.servlet.http.HttpServlet;
import javax.websocket.server.ServerContainer;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.websocket.server.WsSci;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import kd.bos.framework.lifecycle.services.MsgJetSubscribeService;
import kd.bos.framework.lifecycle.services.SessionManagerService;
import kd.bos.framework.preheat.PKTempTablePreheatService;
import kd.bos.framework.resource.ResourceRecycleService;
import kd.bos.instance.ServiceStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketConfig;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.jetty.JettyMsgWebSocket;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpoint;
import kd.bos.resource.balancer.ResourceBalanceControlService;
import kd.bos.service.invoke.endpoint.EndPointInvokeServlet;
import kd.bos.util.NetAddressUtils;

/**
 * 服务器的启动：启动各生命周期服务、消息websocket /msgwatch/ 和实例之间的调用 /endpoint/invoke，
 * 上报本节点的端点，退出时停止它们。
 * 配置项：server.port（默认8080，0为任一空闲端口）、server.host（监听地址，未配置时为所有地址），
 * server.type 为 tomcat 时用嵌入的Tomcat（MsgwatchEndpoint），否则用嵌入的Jetty（JettyMsgWebSocket）。
 */
public class ServerStarter {

	private static final Log log = LogFactory.getLog(ServerStarter.class);

	/**
	 * start runs these in list order, and stop runs them in the same order, not reversed.
	 */
	static final List<Service> services = Arrays.asList(new ResourceBalanceControlService(),
			new MsgJetSubscribeService(), new SessionManagerService(), new PKTempTablePreheatService(),
			new ResourceRecycleService());

	/**
	 * Close action of whichever web server start launched; stop runs it.
	 */
	private static AutoCloseable web;

	public static void main(String[] args) throws Exception {
		// The hook is added before start, so a failed start still reaches stop at exit; a null web
		// then throws inside stop's try block and is only logged.
		Runtime.getRuntime().addShutdownHook(new Thread(ServerStarter::stop, "ServerStop"));
		start();
	}

	/**
	 * @return websocket的端口
	 */
	static synchronized int start() throws Exception {
		// The services run before the web server opens, so they are up before any request can
		// arrive.
		services.forEach(Service::start);
		String host = System.getProperty("server.host");
		// A missing or non-numeric value gives 8080.
		int port = Integer.getInteger("server.port", 8080);
		// Replaced by the bound port, so a configured 0 becomes the port the OS picked.
		port = "tomcat".equalsIgnoreCase(System.getProperty("server.type")) ? startTomcat(host, port)
				: startJetty(host, port);
		// Published only after the server is listening; with no host set, the local IP is
		// advertised.
		ServiceStatus.setRpcServiceStarted((host == null ? NetAddressUtils.getLocalIpAddress() : host) + ":" + port);
		log.info("Server started, /msgwatch/ on port {}", port);
		return port;
	}

	static synchronized void stop() {
		try {
			web.close();
		} catch (Exception e) {
			log.warn("web server stop failed", e);
		}
		services.forEach(Service::stop);
		log.info("Server stopped");
	}

	private static int startJetty(String host, int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// A null host makes Jetty listen on all interfaces.
		connector.setHost(host);
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				WebSocketPolicy policy = factory.getPolicy();
				policy.setMaxTextMessageSize(WebSocketConfig.getMaxTextMessageSize());
				policy.setMaxBinaryMessageSize(WebSocketConfig.getMaxBinaryMessageSize());
				policy.setMaxTextMessageBufferSize(WebSocketConfig.getMaxTextMessageBufferSize());
				policy.setMaxBinaryMessageBufferSize(WebSocketConfig.getMaxBinaryMessageBufferSize());
				policy.setIdleTimeout(WebSocketConfig.getIdleTimeout());
				policy.setAsyncWriteTimeout(WebSocketConfig.getAsyncWriteTimeout());
				// 每个连接一个 JettyMsgWebSocket，带上 ServiceLoader 找到的监听器
				factory.setCreator((req, resp) -> {
					JettyMsgWebSocket socket = new JettyMsgWebSocket();
					// ServiceLoader scans again for each connection, so every socket gets fresh
					// listener instances.
					ServiceLoader.load(WebSocketListener.class).forEach(socket::registerListener);
					return socket;
				});
			}
		}), "/msgwatch/*");
		context.addServlet(new ServletHolder(new EndPointInvokeServlet()), EndPointInvokeServlet.PATH);
		server.setHandler(context);
		server.start();
		web = server::stop;
		// getLocalPort gives the real port only after server.start.
		return connector.getLocalPort();
	}

	private static int startTomcat(String host, int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A temp base directory per run, deleted by the close action.
		File baseDir = Files.createTempDirectory("tomcat").toFile();
		tomcat.setBaseDir(baseDir.getPath());
		tomcat.setPort(port);
		if (host != null) {
			tomcat.getConnector().setProperty("address", host);
		}
		Context context = tomcat.addContext("", null);
		// Registers the annotated MsgwatchEndpoint through Tomcat's websocket initializer.
		context.addServletContainerInitializer(new WsSci(), Collections.singleton(MsgwatchEndpoint.class));
		// websocket的升级（WsFilter）只作用于映射到servlet的请求
		Tomcat.addServlet(context, "none", new HttpServlet() {
		});
		context.addServletMappingDecoded("/", "none");
		Tomcat.addServlet(context, "endpoint", new EndPointInvokeServlet());
		context.addServletMappingDecoded(EndPointInvokeServlet.PATH, "endpoint");
		tomcat.start();
		// The container attribute is read after tomcat.start, once the initializer has run.
		ServerContainer container = (ServerContainer) context.getServletContext()
				.getAttribute(ServerContainer.class.getName());
		// The buffer sizes are set from the maximum message sizes, unlike Jetty, where size and
		// buffer are configured separately.
		container.setDefaultMaxTextMessageBufferSize(WebSocketConfig.getMaxTextMessageSize());
		container.setDefaultMaxBinaryMessageBufferSize(WebSocketConfig.getMaxBinaryMessageSize());
		container.setDefaultMaxSessionIdleTimeout(WebSocketConfig.getIdleTimeout());
		container.setAsyncSendTimeout(WebSocketConfig.getAsyncWriteTimeout());
		// Stops Tomcat, destroys it, then deletes the base directory, in that order.
		web = () -> {
			tomcat.stop();
			tomcat.destroy();
			FileUtils.deleteDirectory(baseDir);
		};
		return tomcat.getConnector().getLocalPort();
	}
}
