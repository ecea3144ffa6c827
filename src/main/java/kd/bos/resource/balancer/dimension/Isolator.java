/*
 * Holds one isolator per resource type and name, each sharing the ResourceCap for that combined
 * key and delegating per-key counting and quotas to an IsolatorDimension extension chosen by type,
 * "account" by default. Callers record use through incrementUsing and decrementUsing, which move
 * both the dimension's per-key counter and the total cap, and admit work through hasQuota, which
 * checks the total cap before the per-key quota. Because instances are cached and shared, a
 * dimension change made through withIsolatorDimension affects every caller holding the same
 * isolator.
 */
package kd.bos.resource.balancer.dimension;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;
import kd.bos.resource.balancer.cap.ResourceCap;
import kd.bos.resource.balancer.cap.ResourceCapMananger;

public class Isolator {
	private static final int DEFAULTISOLATEQUEUESIZE = 1000;
	/**
	 * Keyed by type and name concatenated, so getIsolator(name) and getIsolator("threadpool",
	 * name) return the same instance.
	 */
	private static Map<String, Isolator> isolators = new ConcurrentHashMap<String, Isolator>(2);
	private static final ExtensionFactory<IsolatorDimension> lookupFactory = ExtensionFactory.getExtensionFacotry(IsolatorDimension.class);
	private static final String DEFAULTRESOURCETYPE = "threadpool";
	public static final String DEFAULTISOLATEDIMENSION = "account";

	private String resourceType;
	private String resourceName;
	private String isolatorDimensionType = DEFAULTISOLATEDIMENSION;
	private IsolatorDimension isolatorDimension;
	private final ResourceCap resourceCap;
	
	private Isolator(String resourceType, String resourceName) {
		this.resourceType = resourceType;
		this.resourceName = resourceName;
		this.resourceCap = ResourceCapMananger.getCap(resourceType + resourceName);
		initIsolatorDimension();
	}
	
	private void initIsolatorDimension() {
		// An unknown dimension type throws and leaves isolatorDimension as it was; the constructor
		// therefore fails outright when the default type has no extension.
		if (lookupFactory.existsExtension(isolatorDimensionType)) {
			IsolatorDimension id = lookupFactory.getExtension(isolatorDimensionType, false);
			id.setResourceTypeAndName(resourceType, resourceName, resourceCap);
			isolatorDimension = id;
			return;
		}
		throw new RuntimeException("not support isolatorDimensionType : " +isolatorDimensionType);
	}

	public static Isolator getIsolator(String resourceType, String resourceName) {
		return isolators.computeIfAbsent(resourceType + resourceName, 
				k -> new Isolator(resourceType, resourceName));
	}
	
	/**
	 * 使用线程池的资源（默认）
	 */
	public static Isolator getIsolator(String resourceName) {
		return isolators.computeIfAbsent(DEFAULTRESOURCETYPE + resourceName, 
				k -> new Isolator(DEFAULTRESOURCETYPE, resourceName));
	}

	public Isolator withIsolatorDimension(String dimension) {
		// Null, empty or unchanged names return this untouched; a real change reinitialises the
		// dimension from the extension factory.
		if(dimension != null && dimension.length() > 0 && !dimension.equals(this.isolatorDimensionType)) {
			String previous = this.isolatorDimensionType;
			this.isolatorDimensionType = dimension;
			try {
				this.initIsolatorDimension();
			} catch (RuntimeException e) {
				// An unknown type keeps the current dimension and its type.
				this.isolatorDimensionType = previous;
				throw e;
			}
		}
		return this;
	}
	
	public String getIsolatorDimensionType() {
		return this.isolatorDimensionType;
	}
	
	public ResourceCap getResourceCap() {
		return resourceCap;
	}

	public long inUsingForCurIsolation(DimensionValue dimension) {
		return this.isolatorDimension.inUsingForCurIsolation(dimension.getIsolateValue());
	}
	
	public long getRejectedCount(DimensionValue dimension) {
		return this.isolatorDimension.getRejectedCount(dimension.getIsolateValue());
	}
	
	/**
	 * The dimension counter and the total cap move together; every incrementUsing needs a matching
	 * decrementUsing with the same dimension value or both counts drift.
	 */
	public void incrementUsing(DimensionValue dimension) {
		if(this.isolatorDimension != null ) {
			this.isolatorDimension.incrementUsing(dimension.getIsolateValue());
		}
		resourceCap.incrementUsing();
	}
	
	public void decrementUsing(DimensionValue dimension) {
		if(this.isolatorDimension != null ) {
			this.isolatorDimension.decrementUsing(dimension.getIsolateValue());
		}	
		resourceCap.decrementUsing();
	}
	
	public void incrementRejected(DimensionValue dimension) {
		if(this.isolatorDimension != null ) {
			this.isolatorDimension.incrementRejected(dimension.getIsolateValue());
		}	
	}
	
	public boolean hasQuota() {
		return this.hasQuota(getDimensionIsolateValue());
	}
	
	/**
	 * Checks run from cheapest to most specific: with max 100 and 30 in use, left is 70 and usage
	 * is 30 percent, so any threshold above 30 admits the request without consulting the per-key
	 * quota; at 100 in use it is refused whatever the key's quota.
	 */
	public boolean hasQuota(DimensionValue dimension) {
		// 总额度判断：总额度还有剩余
		if (resourceCap.left() <= 0) {
			return false;
		}
		// 点滴式 透支额度判断：总使用度额度占比小于限定值
		if (resourceCap.canOverBorrow()) {
			return true;
		}
		// 没有点滴式借额度判断，租户额度进行判断
		if (this.isolatorDimension != null && !this.isolatorDimension.hasQuota(dimension.getIsolateValue())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Without a dimension the key is treated as unlimited: Long.MAX_VALUE quota here,
	 * Integer.MAX_VALUE priority and 1000 queue slots below.
	 */
	public long getQuota(DimensionValue dimension) {
		if (this.isolatorDimension != null) {
			return this.isolatorDimension.getQuota(dimension.getIsolateValue());
		}
		return Long.MAX_VALUE;
	}
	
	public int getPriorityLevel(DimensionValue dimension) {
		if (this.isolatorDimension != null) {
			return this.isolatorDimension.getPriorityLevel(dimension.getIsolateValue());
		}
		return Integer.MAX_VALUE;
	}
	
	public int getMaxQueueSize(DimensionValue dimension) {
		if (this.isolatorDimension != null) {
			return this.isolatorDimension.getMaxQueueSize(dimension.getIsolateValue());
		}
		return DEFAULTISOLATEQUEUESIZE;
	}

	/**
	 * For the shown dimensions the key comes from thread-bound state, so the result depends on the
	 * calling thread.
	 */
	public DimensionValue getDimensionIsolateValue() {
		return new DimensionValue(this.isolatorDimensionType, this.isolatorDimension.getIsolatorKey());
	}
	
	public void setIsolatorDimensionKey(String isolatorKey){
		this.isolatorDimension.setIsolatorKey(isolatorKey);
	}
	
	public DimensionValue getDimensionIsolateValue(String isolateValue) {
		return new DimensionValue(this.isolatorDimensionType, isolateValue);
	}

	public Set<String> getIsolationKeys() {
		return isolatorDimension.getIsolationKeys();
	}
}
