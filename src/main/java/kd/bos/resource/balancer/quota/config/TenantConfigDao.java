/*
 * Contract for the source of per-resource, per-account tenant settings.
 */
package kd.bos.resource.balancer.quota.config;

public interface TenantConfigDao {
	TenantConfigInfo getTenantConfig(String resourceName, String accountId);
}
