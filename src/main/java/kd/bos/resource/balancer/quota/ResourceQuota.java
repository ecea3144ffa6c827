/*
 * Turns a tenant's share of a resource into an absolute count by applying its percentage to the
 * resource cap's maximum. Queue size and priority are read live from the held WeightAndPriority,
 * so in-place reloads of that object show up here.
 */
package kd.bos.resource.balancer.quota;

import kd.bos.resource.balancer.cap.ResourceCap;

public class ResourceQuota {
	private String resourceName;
	private WeightAndPriority weightAndPriority;
	private ResourceCap resourceCap;

	public ResourceQuota(String resourceName, WeightAndPriority weightAndPriority, ResourceCap resourceCap) {
		this.resourceName = resourceName;
		this.weightAndPriority = weightAndPriority;
		this.resourceCap = resourceCap;
	}

	public int getMaxQueueSize() {
		return this.weightAndPriority.getMaxQueueSize();
	}

	/**
	 * Takes the larger of proportion and minProportion, applies it as a percentage and rounds,
	 * never going below 1. Proportion 12 with cap 50 gives 6. Proportion 2 with minimum 5 and cap
	 * 8 gives 0.4, which rounds to 0 and is returned as 1.
	 */
	public long getQuota() {
		int proportion = weightAndPriority.getProportion() < weightAndPriority.getMinProportion() ?
				weightAndPriority.getMinProportion() : weightAndPriority.getProportion();
		if (proportion <= 0) {
			//比例无效时按5%计算
			proportion = 5;
		}

		double d = 1.0 * proportion * resourceCap.getMax() / 100;
		long quota = Math.round(d);
		return quota > 0 ? quota : 1;
	}

	public int getPriorityLevel() {
		return this.weightAndPriority.getPriorityLevel();
	}
}
