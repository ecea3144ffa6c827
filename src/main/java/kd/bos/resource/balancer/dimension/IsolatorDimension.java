/*
 * Contract that Isolator delegates to: an implementation supplies the current isolation key and,
 * per key, keeps usage and rejection counts and answers quota, priority level and maximum queue
 * size.
 */
package kd.bos.resource.balancer.dimension;

import java.util.Set;

import kd.bos.resource.balancer.cap.ResourceCap;

public interface IsolatorDimension {
	void setIsolatorKey(String isolatorKey);
	
	String getIsolatorKey();

	void setResourceTypeAndName(String resourceType, String resourceName, ResourceCap resourceCap);
	
	long inUsingForCurIsolation(String key);
	
	long getRejectedCount(String isolationKey);

	void incrementUsing(String key);

	void decrementUsing(String key);

	void incrementRejected(String key);

	boolean hasQuota(String key);

	long getQuota(String key);

	public int getMaxQueueSize(String key);

	int getPriorityLevel(String key);

	Set<String> getIsolationKeys();
}
