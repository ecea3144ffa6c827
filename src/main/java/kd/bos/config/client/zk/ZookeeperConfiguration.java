/*
 * Mirrors the children of one ZooKeeper path through a Curator PathChildrenCache that keeps node
 * data. toMap takes a snapshot of node names and UTF-8 values, and listeners receive each later
 * add, update or removal. observeSettings uses this to copy configuration changes under the root
 * path into system properties.
 */
package kd.bos.config.client.zk;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCache.StartMode;
import org.apache.curator.utils.ZKPaths;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.zk.ZKFactory;

/**
 * ZooKeeper上一个路径的子节点：子节点名为键，节点数据（UTF-8，无数据时为null）为值。
 * 它也是平台的配置中心：configUrl 指向ZooKeeper时，其根路径下的子节点为配置项，见 {@link #observeSettings(String)}。
 */
@SuppressWarnings("deprecation")
public class ZookeeperConfiguration {

	private static final Log log = LogFactory.getLog(ZookeeperConfiguration.class);

	private final PathChildrenCache cache;

	public ZookeeperConfiguration(String configUrl, String path) {
		cache = new PathChildrenCache(ZKFactory.getZKClient(configUrl), path, true);
		try {
			// BUILD_INITIAL_CACHE loads the current children before start returns, so toMap called
			// right after construction already sees them. A failure is wrapped in KDException.
			cache.start(StartMode.BUILD_INITIAL_CACHE);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, "ZookeeperConfiguration " + path, e);
		}
	}

	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<>();
		for (ChildData child : cache.getCurrentData()) {
			// The key is the last path segment, e.g. "/cfg/redis.limit.count" gives
			// "redis.limit.count".
			map.put(ZKPaths.getNodeFromPath(child.getPath()), valueOf(child));
		}
		return map;
	}

	/**
	 * 子节点新增、修改时得到其新值，删除时得到null
	 */
	public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
		cache.getListenable().addListener((client, event) -> {
			switch (event.getType()) {
			case CHILD_ADDED:
			case CHILD_UPDATED:
				// A node updated to have no data reports null, the same as a removal, so
				// observeSettings clears that property.
				listener.onChange(ZKPaths.getNodeFromPath(event.getData().getPath()), valueOf(event.getData()));
				break;
			case CHILD_REMOVED:
				listener.onChange(ZKPaths.getNodeFromPath(event.getData().getPath()), null);
				break;
			// Connection and initialization events are ignored.
			default:
			}
		});
	}

	/**
	 * 配置中心：configUrl 指向的ZooKeeper根路径下配置项的变化写入系统属性，ConfigurationUtil 再通知其观察者。
	 * configUrl为null时什么也不做；连不上时只记日志
	 */
	public static void observeSettings(String configUrl) {
		if (configUrl == null) {
			return;
		}
		String root = ZKFactory.getZkRootPath(configUrl);
		try {
			// Only changes are copied; this method does not read existing nodes into properties.
			// An empty root path means the ZooKeeper root "/".
			new ZookeeperConfiguration(configUrl, root.isEmpty() ? "/" : root).addConfigurationChangeListener((k, v) -> {
				if (v == null) {
					System.clearProperty((String) k);
				} else {
					System.setProperty((String) k, (String) v);
				}
			});
		} catch (Exception e) {
			log.error("configuration center " + configUrl + " failed", e);
		}
	}

	private static String valueOf(ChildData child) {
		return child.getData() == null ? null : new String(child.getData(), StandardCharsets.UTF_8);
	}
}
