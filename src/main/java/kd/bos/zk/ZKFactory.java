/*
 * Hands out one started Curator client per trimmed ZooKeeper URL, cached for the JVM's life, and
 * separately derives the root path part of such a URL. Only the text before the first slash is
 * passed to Curator as the connect string, so the client itself is not scoped to the root path.
 */
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * ZooKeeper客户端：每个URL一个已启动的Curator客户端。
 * URL为 host:port[,host:port…]，第一个"/"之后为可选的根路径，如 127.0.0.1:2181/kd/cosmic
 */
public class ZKFactory {

	/**
	 * Keyed by the trimmed URL, so "h:2181/a" and "h:2181/b" get separate clients even though both
	 * connect to the same servers.
	 */
	private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

	private ZKFactory() {
	}

	public static CuratorFramework getZKClient(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new KDException(BosErrorCode.bOS, "zookeeper url is not configured");
		}
		// computeIfAbsent builds and starts at most one client per key, even under concurrent
		// calls.
		return clients.computeIfAbsent(url.trim(), k -> {
			int slash = k.indexOf('/');
			CuratorFramework client = CuratorFrameworkFactory.newClient(slash < 0 ? k : k.substring(0, slash),
					new ExponentialBackoffRetry(1000, 3));
			client.start();
			return client;
		});
	}

	/**
	 * 根路径，不以"/"结尾；URL没有根路径时为空串
	 */
	public static String getZkRootPath(String url) {
		int slash = url.indexOf('/');
		// For example "h:2181/kd/cosmic/" gives "/kd/cosmic" once the loop strips the trailing
		// slashes, and "h:2181/" gives the empty string.
		String root = slash < 0 ? "" : url.substring(slash).trim();
		while (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return root;
	}
}
