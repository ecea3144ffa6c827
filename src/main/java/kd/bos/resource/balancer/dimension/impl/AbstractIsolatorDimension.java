/*
 * Implements the per-key bookkeeping of an isolation dimension with concurrent maps of atomic
 * counters and cached quotas, leaving the key source and the weight and priority lookup to
 * subclasses. Every read or write creates a key's entry at zero on first touch, so a key appears
 * in the usage map once it is queried or counted. Quotas are built once per key from the
 * subclass's weight and the shared ResourceCap and then reused.
 */
package kd.bos.resource.balancer.dimension.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.resource.balancer.cap.ResourceCap;
import kd.bos.resource.balancer.dimension.IsolatorDimension;
import kd.bos.resource.balancer.quota.ResourceQuota;
import kd.bos.resource.balancer.quota.WeightAndPriority;

/**
 * 隔离维度
 */
abstract public class AbstractIsolatorDimension implements IsolatorDimension {
	private Map<String, AtomicLong> isolationResouceUsage = new ConcurrentHashMap<String, AtomicLong>(1);
	private Map<String, AtomicLong> isolationResourceRejected = new ConcurrentHashMap<String, AtomicLong>(1);
	private Map<String, ResourceQuota> resourceQuotas = new ConcurrentHashMap<String, ResourceQuota>(1);
	private String resourceType;
	private String resourceName;
	private ResourceCap resourceCap;

	@Override
	public void setResourceTypeAndName(String resourceType, String resourceName, ResourceCap resourceCap) {
		this.resourceName = resourceName;
		this.resourceType = resourceType;
		this.resourceCap = resourceCap;
	}

	/**
	 * The weight and priority are fetched only when a key is first seen; later calls reuse the
	 * cached ResourceQuota, so changes to the subclass's lookup do not reach existing keys.
	 */
	private ResourceQuota getResourceQuota(String isolationKey) {
		return resourceQuotas.computeIfAbsent(isolationKey,
				k -> new ResourceQuota(resourceName, getWeighAndPriority(resourceName, isolationKey), resourceCap));
	}
	
	abstract protected WeightAndPriority getWeighAndPriority(String resourceName, String isolationKey);

	@Override
	public long inUsingForCurIsolation(String isolationKey) {
		return isolationResouceUsage.computeIfAbsent(isolationKey, k -> new AtomicLong(0)).get();
	}

	@Override
	public long getRejectedCount(String isolationKey) {
		return isolationResourceRejected.computeIfAbsent(isolationKey, k -> new AtomicLong(0)).get();
	}

	@Override
	public void incrementUsing(String isolationKey) {
		isolationResouceUsage.computeIfAbsent(isolationKey, k -> new AtomicLong(0)).incrementAndGet();
	}

	@Override
	public void decrementUsing(String isolationKey) {
		isolationResouceUsage.computeIfAbsent(isolationKey, k -> new AtomicLong(0)).decrementAndGet();
	}

	@Override
	public void incrementRejected(String isolationKey) {
		isolationResourceRejected.computeIfAbsent(isolationKey, k -> new AtomicLong(0)).incrementAndGet();
	}

	@Override
	public boolean hasQuota(String isolationKey) {
		// Strictly below quota: with a quota of 10, nine in use admits one more and ten refuses.
		long used = isolationResouceUsage.computeIfAbsent(isolationKey, k -> new AtomicLong(0)).get();
		return used < getResourceQuota(isolationKey).getQuota();
	}

	@Override
	public long getQuota(String isolationKey) {
		return getResourceQuota(isolationKey).getQuota();
	}

	@Override
	public int getPriorityLevel(String isolationKey) {
		return getResourceQuota(isolationKey).getPriorityLevel();
	}

	@Override
	public int getMaxQueueSize(String isolationKey) {
		return getResourceQuota(isolationKey).getMaxQueueSize();
	}

	@Override
	public Set<String> getIsolationKeys() {
		// Returns the usage map's live key set, including keys that were only queried.
		return isolationResouceUsage.keySet();
	}
}
