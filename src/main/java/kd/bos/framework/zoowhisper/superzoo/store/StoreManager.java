/*
 * Defines the storage contract for the path tree, watch lists, ephemeral paths and instance
 * registry, and picks the implementation from a system property. Paths are slash-separated: a
 * directory ends with a slash and node names are appended to it. Watch entries join an instance id
 * and a path with SPLITKEY.
 */
package kd.bos.framework.zoowhisper.superzoo.store;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public interface StoreManager {
	/**
	 * Separator between instance id and path in watch entries; readers split at its first
	 * occurrence.
	 */
	String SPLITKEY = "#@#";

	static StoreManager getInstance(String region) {
		// Only redis is supported; any other value makes every call throw KDException.
		String type = System.getProperty("bos.messageeventcenter.type", "redis");
		if ("redis".equals(type)) {
			return RedisStoreManager.get(region);
		} else {
			throw new KDException(BosErrorCode.bOS, "not support type " + type);
		}
	}

	// 返回path下的所有子节点的key value
	Map<String, String> getChildren(String path);

	// 返回子节点名称
	List<String> getChildrenNames(String path);

	/**
	 * nodeName is appended to path as is; isEphemeral also records the full path under the calling
	 * instance.
	 */
	void saveNode(String path, String nodeName, String nodeValue, boolean isEphemeral);

	void deleteNode(String path, String nodeName);
	
	void deleteNode(String fullPath);

	void saveNodeWatchPath(String eventInstanceid, String path);

	void removeNodeWathPath(String eventInstanceid, String[] paths);

	/**
	 * Maps each watched path to the ids of the instances watching it.
	 */
	Map<String, Set<String>> getPathWatchList();

	/**
	 * The redis implementation returns a marker string instead of null for a missing node.
	 */
	String getNodeValue(String nodeFullPathForQuery);

	void saddInstance(String instanceid);

	void sremoveInstance(String instanceid);

	String[] reloadInstances();

	Set<String> getEphemeralPaths(String instanceId);

	void removeEphemeralPaths(String instanceId);

	/**
	 * Returns the directory holding the node with its trailing slash kept: /a/b/c and /a/b/c/ both
	 * give /a/b/, and a path with no slash gives an empty result.
	 */
	static String getParent(String nodePath) {
		if (nodePath.endsWith("/")) {
			// 去除末尾的slash
			nodePath = nodePath.substring(0, nodePath.length() - 1);
		}
		return nodePath.substring(0, nodePath.lastIndexOf("/") + 1);
	}


	// 返回path下的所有子节点的key value（通过clustername指定存储key）
	Map<String, String> getChildren(String clusterName, String path);

	// node是否存在
	boolean existsNode(String fullPath);

	// node异常时移除本身相关数据，防止占用数据空间
	void deleteNodeByInstanceId(String instanceId);

	// 删除某目录数据
	void deleteDirectory(String path);

	// 获取节点存储地址
	String getAddress();

	

}
