/*
 * Keeps one ResourceCap per type string, created on first request through computeIfAbsent, so all
 * callers asking for the same type share its counter.
 */
package kd.bos.resource.balancer.cap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.cap.limit.ResourceLimitManage;

public class ResourceCapMananger {
	private static Map<String, ResourceCap> resourceCaps = new ConcurrentHashMap<String, ResourceCap>(2);
	public static void init(){
		ResourceLimitManage.init();
	}
	public static ResourceCap getCap(String type) {
		return resourceCaps.computeIfAbsent(type, k -> new ResourceCap(type));
	}
}
