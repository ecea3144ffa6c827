/*
 * Keeps the set of known instance IDs in memory and mirrors changes into the store of the ""
 * region. add skips the store when onlyMemory is true, while remove always updates both. The
 * periodic liveness check reads this set to choose which instances to examine.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;

public class InstanceManager {

	private static Set<String> instanceSet = new HashSet<String>(2);

	public static void add(String instanceId, boolean onlyMemory) {
		if (!onlyMemory) {
			StoreManager.getInstance("").saddInstance(instanceId);
		}
		instanceSet.add(instanceId);
	}

	public static void remove(String instanceId) {
		StoreManager.getInstance("").sremoveInstance(instanceId);
		instanceSet.remove(instanceId);
	}

	public static Set<String> getAllInstances() {
		// Callers get a copy, so iterating it is unaffected when reloadInstances swaps the field.
		Set<String> copy = new HashSet<String>(2);
		copy.addAll(instanceSet);
		return copy;
	}

	// Rebuilds the instance set from stored instances and all watching instances
	public static void reloadInstances() {
		String[] instances = StoreManager.getInstance("").reloadInstances();
		Set<String> reloaded = new HashSet<String>(2);
		// A null result from the store counts as no stored instances. Every instance watching any
		// path is added as well.
		if (instances != null) {
			for (String s : instances) {
				reloaded.add(s);
			}
		}
		Map<String, Set<String>> watchList = StoreManager.getInstance("").getPathWatchList();
		watchList.forEach((k, s) -> {
			reloaded.addAll(s);
		});
		// The new set replaces the field in one assignment rather than being merged into the old
		// one.
		instanceSet = reloaded;
	}

}
