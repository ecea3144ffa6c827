/*
 * Keeps a path-keyed node tree in one distributed cache hash per cluster, with each full path as a
 * field and the node value as its value. Children are found by listing every field and filtering
 * by prefix, so each lookup scans all stored paths. Separate sets hold each instance's ephemeral
 * paths, instanceId#@#path watch entries and the cluster's instance ids. One object per region is
 * cached, but all of them share the same static keys.
 */
package kd.bos.framework.zoowhisper.superzoo.store;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.util.SafeLogUtils;

/**
 * redis 存储结构 真实key ： 层级+clustername 值：path值
 * 监听key ：clustername 值：instance
 */
public class RedisStoreManager implements StoreManager {
	/**
	 * Read once at class load; it prefixes every key built here.
	 */
	private static final String region = System.getProperty("zoowhisper.debug.store.Region",
			System.getProperty("mq.debug.queue.tag", ""));

	/**
	 * Stored and returned in place of null, so a node saved with a null value reads back the same
	 * as a missing node through getNodeValue.
	 */
	private static final  String NULLSTR = "#nullstring#";
	// 存储 key为region+zooeventify_集群名_data_map 中值为path的值
	public static final String REDISMESSAGEKEY = region+"zooeventify_" + Instance.getClusterName() + "_data_map";
	// 维护当前实例上的临时节点信息
	public static final String REDISMESSAGEKEY_Ephemeral = getEphemeralPathsKey(Instance.getInstanceId());
	// 存储 监听某path的实例
	private static final String WATHLISTKEY = region+"zooeventify_" + Instance.getClusterName() + "_WatchInstances";
	/**
	 * Set of instance ids used by saddInstance, sremoveInstance and reloadInstances.
	 */
	private static final String CLUSTERINSTANCESKEY = region+"zooeventify_" + Instance.getClusterName()
			+ "_clusterInstances";

	// 默认超时时间
    private static final int DEFAULTKEYTIMEOUT=Integer.getInteger("bos.zoowhisper.redis.timeout", 60*60*24*80);

	private static final String STOREREGION = "supperzoo";

	final DistributeSessionlessCache distributeSessionlessCache;

	public RedisStoreManager(String region) {
		String storekey = CacheConfigKeys.getSessionlessConfigKey(STOREREGION);
		// Falls back to the sessionable cache config; System.setProperty throws
		// NullPointerException if that config is also unset.
		if (System.getProperty(storekey) == null) {
			System.setProperty(storekey, System.getProperty(CacheConfigKeys.getSessionableConfigKey()));
		}
		this.distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(STOREREGION);
	}

	private static Map<String, StoreManager> instances = new ConcurrentHashMap<>(2);

	public static StoreManager get(String region) {
		 // computeIfAbsent builds at most one object per region, even when first calls race.
		 return instances.computeIfAbsent(region, k -> new RedisStoreManager(region));
	}

	@Override
	public Map<String, String> getChildren(String path) {
		// 返回All子节点（仅一级)的key与value
		return getChildrenForStoreKey(REDISMESSAGEKEY, path);
	}

	@Override
	public Map<String, String> getChildren(String clusterName, String path) {
		String storeKey = region + "zooeventify_" + clusterName + "_data_map";
		return getChildrenForStoreKey(storeKey, path);
	}

	/**
	 * A key is a direct child when it starts with path and the rest has no slash. For /a/, /a/b
	 * qualifies but /a/b/c does not, and a key equal to /a/ yields an empty child name; with path
	 * /a, /ab would also match.
	 */
	private Map<String, String> getChildrenForStoreKey(String storekey, String path) {
		Map<String, String> children = new HashMap<>(2);
		List<String> keys = distributeSessionlessCache.getKeys(storekey);
		List<String> suitKeys = keys.stream()
				.filter(k -> k.startsWith(path) && (k.substring(path.length()).indexOf("/") < 0))
				.collect(Collectors.toList());
		// 获取符合path条件的节点
		if (suitKeys.isEmpty()) {
			return children;
		}
		// Values are fetched in one batch and matched to keys by index, so their order must follow
		// suitKeys.
		List<String> values = distributeSessionlessCache.get(storekey, suitKeys.toArray(new String[0]));
		// 组装为map数据
		for (int i = 0; i < suitKeys.size(); i++) {
			String value = values.get(i) == null ? NULLSTR:values.get(i);
			// The child name is the key with the path prefix removed; a missing value becomes the
			// marker.
			children.put(suitKeys.get(i).substring(path.length()), value);
		}
		return children;
	}

	@Override
	public boolean existsNode(String fullPath) {
		// A node saved with a null value still counts as existing, because the marker is stored.
		String value = distributeSessionlessCache.get(REDISMESSAGEKEY, fullPath);
		// 是否存在指定的path
		return value != null;
	}

	@Override
	public List<String> getChildrenNames(String path) {
		// 获取All子节点（仅一级）的nodename
		List<String> keys = distributeSessionlessCache.getKeys(REDISMESSAGEKEY);
		// 获取path的所有子节点，not 迭代
		return keys.stream()
				.filter(k -> k.startsWith(path) && (k.substring(path.length()).indexOf("/") < 0))
				.map(k -> k.substring(path.length())).collect(Collectors.toList());
	}

	@Override
	public void saveNode(String path, String nodeName, String nodeValue, boolean isEphemeral) {
		// nodeName is appended directly, so path needs its trailing slash: /a/ and b give /a/b.
		path = path + nodeName;
		if (isEphemeral) {
			// Records the path under this instance's ephemeral set, with the same expiry as the
			// node, so it can later be found by instance id.
			distributeSessionlessCache.addToSet(REDISMESSAGEKEY_Ephemeral, new String[] { path }, DEFAULTKEYTIMEOUT,
					TimeUnit.SECONDS);
		}
		// Node entries expire after DEFAULTKEYTIMEOUT seconds, 80 days by default.
		distributeSessionlessCache.put(REDISMESSAGEKEY, path, nodeValue == null? NULLSTR:nodeValue, DEFAULTKEYTIMEOUT, TimeUnit.SECONDS);
	}

	@Override
	public Set<String> getEphemeralPaths(String instanceId) {
		Set<String> s = new HashSet<>(2);
		String[] paths = distributeSessionlessCache.getSetValues(getEphemeralPathsKey(instanceId));
		if (paths != null) {
			for (String path : paths) {
				s.add(path);
			}
		}
		return s;
	}

	@Override
	public void removeEphemeralPaths(String instanceId) {
		this.distributeSessionlessCache.remove(getEphemeralPathsKey(instanceId));
	}

	private static String getEphemeralPathsKey(String instanceId) {
		return region+"zooeventify_" + Instance.getClusterName() + "_data_map_Ephemeral" + instanceId;
	}

	@Override
	public void deleteNode(String path, String nodeName) {
		path = path + nodeName;
		this.distributeSessionlessCache.remove(REDISMESSAGEKEY, path);
	}

	@Override
	public void deleteNodeByInstanceId(String instanceId) {
		List<String> keys = distributeSessionlessCache.getKeys(REDISMESSAGEKEY);
		// Selects every key containing the id at any position after the first character, not only
		// as a whole path segment.
		List<String> suitKeys = keys.stream().filter(k -> k.indexOf(instanceId) > 0).collect(Collectors.toList());
		if (!suitKeys.isEmpty()) {
			this.distributeSessionlessCache.remove(REDISMESSAGEKEY, suitKeys.toArray(new String[0]));
			SafeLogUtils.info(RedisStoreManager.class, "[superzoo]watchException remove instance data:" + instanceId);
		}
	}

	@Override
	public void deleteDirectory(String path) {
		List<String> keys = distributeSessionlessCache.getKeys(REDISMESSAGEKEY);
		// The prefix match removes the directory entry itself and all descendants at any depth.
		List<String> suitKeys = keys.stream().filter(k -> k.startsWith(path)).collect(Collectors.toList());
		if (!suitKeys.isEmpty()) {
			this.distributeSessionlessCache.remove(REDISMESSAGEKEY, suitKeys.toArray(new String[0]));
		}
	}

	@Override
	public String getAddress() {
		return "redis@" + System.getProperty(CacheConfigKeys.getSessionlessConfigKey(STOREREGION));
	}

	@Override
	public void deleteNode(String fullPath) {
		this.distributeSessionlessCache.remove(REDISMESSAGEKEY, fullPath);
	}

	@Override
	public String getNodeValue(String nodeFullPathForQuery) {
		// 获取nodeValue
		String retValue = distributeSessionlessCache.get(REDISMESSAGEKEY, nodeFullPathForQuery);
		if(retValue==null) {
			retValue = NULLSTR;
		}
		return retValue;
	}

	@Override
	public void saveNodeWatchPath(String eventInstanceid, String path) {
		// One set member per instance and path pair, so an instance watching two paths adds two
		// members.
		distributeSessionlessCache.addToSet(WATHLISTKEY, new String[] { eventInstanceid + SPLITKEY + path }, DEFAULTKEYTIMEOUT, TimeUnit.SECONDS);
	}

	@Override
	public void removeNodeWathPath(String eventInstanceid, String[] paths) {
		// Only the nullness of paths is checked; the filter below removes every watch entry of the
		// instance.
		if (paths == null) {
			return;
		}
		String[] setValues = distributeSessionlessCache.getSetValues(WATHLISTKEY);
		if (setValues != null) {
			String[] realPaths = Arrays.stream(setValues).filter(key -> key.startsWith(eventInstanceid + SPLITKEY))
					.collect(Collectors.toList()).toArray(new String[0]);
			if (realPaths.length > 0) {
				this.distributeSessionlessCache.removeSetValues(WATHLISTKEY, realPaths);
			}
		}
	}

	@Override
	public Map<String, Set<String>> getPathWatchList() {
		Map<String, Set<String>> map = new ConcurrentHashMap<>(2);
		// key进行分组，存入map
		String[] setValues = distributeSessionlessCache.getSetValues(WATHLISTKEY);
		if (setValues == null) {
			return map;
		}

		for (String item : setValues) {
			// 实例id#@#path
			int idx = item.indexOf(SPLITKEY);
			// idx > 0 skips entries with no separator or with an empty instance id.
			if (idx > 0) {
				// 实例id,path
				String instanceid = item.substring(0, idx);
				// Splits at the first separator, so a8#@#/x/ adds a8 to the set stored under /x/.
				String path = item.substring(idx + SPLITKEY.length());
				Set<String> set = map.computeIfAbsent(path, k -> new HashSet<String>(2));
				set.add(instanceid);
			}
		}
		return map;
	}

	@Override
	public void saddInstance(String instanceid) {
		distributeSessionlessCache.addToSet(CLUSTERINSTANCESKEY, new String[] { instanceid }, DEFAULTKEYTIMEOUT);
	}

	@Override
	public void sremoveInstance(String instanceid) {
		distributeSessionlessCache.removeSetValues(CLUSTERINSTANCESKEY, new String[] { instanceid });
	}

	@Override
	public String[] reloadInstances() {
		return distributeSessionlessCache.getSetValues(CLUSTERINSTANCESKEY);
	}

}
