/*
 * Isolates by a key that setIsolatorKey stores in ThreadTruck and getIsolatorKey reads back; every
 * key gets the same weight setting, a maximum queue size of 15 and proportion 40.
 */
package kd.bos.resource.balancer.dimension.impl;

import kd.bos.resource.balancer.quota.WeightAndPriority;
import kd.bos.thread.ThreadTruck;

public class UrMatchIsolatorDimension extends AbstractIsolatorDimension {
	private static final String TRUCKKEY = "UrMatchIsolatorDimension";
	WeightAndPriority weightAndPriority = new WeightAndPriority();

	public UrMatchIsolatorDimension() {
		this.weightAndPriority.setMaxQueueSize(15);
		this.weightAndPriority.setProportion(40);
	}

	@Override
	public void setIsolatorKey(String uri) {
		ThreadTruck.put(TRUCKKEY, uri);
	}
	
	@Override
	public String getIsolatorKey() {
		return (String)ThreadTruck.get(TRUCKKEY);
	}

	@Override
	protected WeightAndPriority getWeighAndPriority(String resourceName, String uri) {
		return weightAndPriority;
	}
}
