/*
 * Holds one account's settings for a named resource. Weight defaults to 100 and priority to 5,
 * while minProportion and maxQueueSize stay 0 unless changed. Only maxQueueSize has a setter.
 * resourceName and accountId are fixed at construction and have no getters here.
 */
package kd.bos.resource.balancer.quota.config;

/**
 * 租户对某资源的配置：权重（默认100）、优先级（默认5）、最小占比和最大排队数（未配置为0，取资源的值）
 */
public class TenantConfigInfo {
	private final String resourceName;
	private final String accountId;
	private int weight = 100;
	private int priority = 5;
	private int minProportion;
	private int maxQueueSize;

	public TenantConfigInfo(String resourceName, String accountId) {
		this.resourceName = resourceName;
		this.accountId = accountId;
	}

	public int getWeight() {
		return weight;
	}

	public int getPriority() {
		return priority;
	}

	public int getMinProportion() {
		return minProportion;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}
}
