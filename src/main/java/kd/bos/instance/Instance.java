/*
 * Reads the node's identity from system properties on each call, with defaults.
 */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

/**
 * 当前实例（节点）的信息，来自配置项：
 * clusterName、instanceId（默认 appName-进程名）、appName、appIds（逗号分隔）、appSplit、lightweightdeploy。
 */
public class Instance {

	/**
	 * Computed once at class load, so a later appName change does not alter it.
	 */
	private static final String DEFAULT_INSTANCE_ID = getAppName() + "-"
			+ ManagementFactory.getRuntimeMXBean().getName();

	private Instance() {
	}

	public static String getClusterName() {
		return System.getProperty("clusterName", "cosmic");
	}

	public static String getInstanceId() {
		return System.getProperty("instanceId", DEFAULT_INSTANCE_ID);
	}

	public static String getAppName() {
		return System.getProperty("appName", "bos");
	}

	/**
	 * 本实例部署的应用；未配置时为null
	 */
	public static String[] getAppIds() {
		String appIds = System.getProperty("appIds");
		// " a , b " gives ["a","b"]; a blank or unset value gives null.
		return appIds == null || appIds.trim().isEmpty() ? null : appIds.trim().split("\\s*,\\s*");
	}

	public static boolean isAppSplit() {
		// True only for the value "true", ignoring case.
		return Boolean.getBoolean("appSplit");
	}

	/**
	 * 轻量部署：会话保存在本项目的Redis会话缓存中（默认true）
	 */
	public static boolean isLightWeightDeploy() {
		// Unset means true; any value other than "true", ignoring case, means false.
		return Boolean.parseBoolean(System.getProperty("lightweightdeploy", "true"));
	}
}
