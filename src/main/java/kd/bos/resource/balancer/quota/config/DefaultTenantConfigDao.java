/*
 * Default tenant config source: it builds one TenantConfigInfo per resource and account pair on
 * first request and keeps it cached for the life of the process.
 */
package kd.bos.resource.balancer.quota.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.quota.ResourceConfigManage;

public class DefaultTenantConfigDao implements TenantConfigDao {

	private static Map<String, TenantConfigInfo> configs = new ConcurrentHashMap<>(2);

	@Override
	public TenantConfigInfo getTenantConfig(String resourceName, String accountId) {
		// The cache is static, so new instances share its entries. The queue size is copied from
		// ResourceConfigManage only when an entry is first built, so later setting changes never
		// reach a cached pair.
		return configs.computeIfAbsent(getKey(resourceName, accountId), k -> {
			TenantConfigInfo configInfo = new TenantConfigInfo(resourceName, accountId);
			configInfo.setMaxQueueSize(ResourceConfigManage.getResourceMaxQueueSize(resourceName));
			return configInfo;
		});
	}

	private static String getKey(String resourceName, String accountId) {
		// Account ids (bos.accounts) cannot hold ":", so different pairs never share a key.
		return resourceName + ":" + accountId;
	}
}
