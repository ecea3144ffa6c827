/*
 * Keeps one WeightAndPriority per resource and account pair in a shared map, built from the tenant
 * config source and filled in with resource-level defaults. Reads use an unlocked map lookup and
 * fall back to the synchronized reload on a miss. TenantWeightManage calls the reload for every
 * pair and afterwards sets each proportion from the weights.
 */
package kd.bos.resource.balancer.quota;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.quota.config.TenantConfigInfo;
import kd.bos.resource.balancer.quota.config.TenantConfigLoader;

public class TenantWeightAndPriority {
	private static Map<String, WeightAndPriority> quotas = new ConcurrentHashMap<>(2);

	/**
	 * Keys join the pair with ":", which account ids (bos.accounts) cannot hold, so different pairs
	 * never collide; a null accountId becomes the text "null".
	 */
	private static String getKey(String resourceName, String accountId) {
		return resourceName + ":" + accountId;
	}

	private TenantWeightAndPriority() {}

	/**
	 * Unlike the other lookups, this one takes a ready-made key. On a miss it inserts a default
	 * object (weight 100, priority five, zero for the rest) without loading any config.
	 */
	protected static WeightAndPriority getQuota(String key) {
		return quotas.computeIfAbsent(key, k -> new WeightAndPriority());
	}

	public static WeightAndPriority getQuota(String resourceName, String accountId) {
		String key = getKey(resourceName, accountId);
		WeightAndPriority tenantWeightAndPriority = quotas.get(key);
		// The first read of a pair triggers a full reload that loads its config; later reads
		// return the cached object.
		if(tenantWeightAndPriority == null) {
			tenantWeightAndPriority = getQuota(resourceName, accountId, true);
		}
		return tenantWeightAndPriority;
	}

	public static synchronized WeightAndPriority getQuota(String resourceName, String accountId, boolean reload) {
		// With reload false the call takes the unlocked path, which reloads only on a miss. That
		// inner call passes true, so the recursion stops there.
		if (!reload) {
			return getQuota(resourceName, accountId);
		}
		String key = getKey(resourceName, accountId);
		// A new entry is put only once its fields are set, so the unlocked read never sees it half
		// filled.
		WeightAndPriority tenantWeightAndPriority = quotas.getOrDefault(key, new WeightAndPriority());
		TenantConfigInfo info = TenantConfigLoader.getTenantConfig(resourceName, accountId);

		tenantWeightAndPriority.setWeight(info.getWeight());
		tenantWeightAndPriority.setMaxQueueSize(info.getMaxQueueSize());
		tenantWeightAndPriority.setMinProportion(info.getMinProportion());
		WeightAndPriority.PriorityLevel priority = WeightAndPriority.PriorityLevel.getPriorityLevel(info.getPriority());
		// A priority outside 1 to 10 maps to no level and becomes level five.
		WeightAndPriority.PriorityLevel priorityLevel = priority == null ?
				WeightAndPriority.PriorityLevel.FIVE : priority;
		tenantWeightAndPriority.setPriorityLevel(priorityLevel);

		// Queue size falls back first to the resource setting and then to 1, so after a reload it
		// is at least 1.
		if (tenantWeightAndPriority.getMaxQueueSize() <= 0) {
			tenantWeightAndPriority.setMaxQueueSize(ResourceConfigManage.getResourceMaxQueueSize(resourceName));
		}
		if (tenantWeightAndPriority.getMaxQueueSize() <= 0) {
			tenantWeightAndPriority.setMaxQueueSize(1);
		}
		// The minimum proportion falls back to the resource value, or to 5 if that is also not
		// positive.
		if (tenantWeightAndPriority.getMinProportion() <= 0) {
			int fromXml = ResourceConfigManage.getResourceMinProportion(resourceName);
			int finalVal = fromXml <= 0 ? 5 : fromXml;
			tenantWeightAndPriority.setMinProportion(finalVal);
		}
		// Proportion is set here only for a null account or the fixed virtual tenant. Every other
		// account keeps its previous value until TenantWeightManage recomputes it.
		if (accountId == null || Configs.FIXED_VIRTUAL_TENANT_ACCOUNT.equals(accountId)) {
			tenantWeightAndPriority.setProportion(Configs.getFixedVirtualTenantProportion());
		}
		quotas.put(key, tenantWeightAndPriority);

		return tenantWeightAndPriority;
	}

}
