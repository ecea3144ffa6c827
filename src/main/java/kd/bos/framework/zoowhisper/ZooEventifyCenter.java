/*
 * Defines a region-scoped store of named nodes under slash-separated paths. It supports watches,
 * ephemeral or persistent writes, deletion, child listing, existence checks and cross-cluster
 * reads. getRootPath is a shared helper that resolves a region's root path from its configured
 * address.
 */
package kd.bos.framework.zoowhisper;

import java.util.List;
import java.util.Map;

import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public abstract interface ZooEventifyCenter {
	public abstract void addWatch(String region, String path, NodeChangeListener configChangeListener);

	public abstract void setNode(String region, String path, String nodeName, String nodeValue);

	public abstract void setNode(String region, String path, String nodeName, String nodeValue, boolean isScheduleSave);

	public abstract void setNodeWithPersistent(String region, String path, String nodeName, String nodeValue);

	public abstract void deleteNode(String region, String path, String nodeName);

	public abstract void deleteDirectory(String region, String path);

	public abstract Map<String, String> getChildren(String region, String path);

	public abstract boolean existsNode(String region, String fullPath);

	public abstract boolean existsNode(String region, String parentPath, String nodeName);

	public abstract List<String> getChildrenNames(String region, String path);

	public abstract String getNodeValue(String region, String path, String nodeName);

	/**
	 * The region name is used as the property key. When that key has a value, ZKFactory derives
	 * the root from it, and a region with no configured value gets "/".
	 */
	static String getRootPath(String region) {
		String configUrl = SystemProperties.getWithEnv(region);
		if (configUrl != null) {
			return ZKFactory.getZkRootPath(configUrl);
		}
		return "/";
	}

	Map<String, String> getChildrenForCrossCluster(String region, String clusterName, String path);
	String getAddress(String region);
}
