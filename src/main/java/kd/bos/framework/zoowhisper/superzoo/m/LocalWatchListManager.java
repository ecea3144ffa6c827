/*
 * Maps each watched directory path, ending in "/", to the IDs of the instances watching it. The
 * periodic check uses it to find whom to notify when a node under that directory changes. Every
 * method is synchronized on the class. reloadWatchList replaces the whole map with the store's
 * copy, dropping entries that existed only here.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;

public class LocalWatchListManager {

	private static Map<String, Set<String>> nodeWatchList = new ConcurrentHashMap<String, Set<String>>(2);

	public static synchronized void updateWatchList(String instanceId, String path) {

		if (!path.endsWith("/")) {
			path += "/";
		}
		Set<String> watchList = nodeWatchList.computeIfAbsent(path, k -> new HashSet<String>(2));
		watchList.add(instanceId);

	}

	public static synchronized void removeInstanceWatch(String instanceId, Set<String> paths) {

		paths.forEach((path) -> {

			if (!path.endsWith("/")) {
				path += "/";
			}

			Set<String> watchList = nodeWatchList.get(path);
			if (watchList != null) {
				// An emptied set is left in the map rather than removed.
				watchList.remove(instanceId);
			}
		});

	}

	public static synchronized Set<String> getWatchSet(String nodePath) {
		// Callers receive a new set, empty when nobody watches the parent, so they can use it
		// outside the lock.
		Set<String> watchSet = new HashSet<String>(2);
		if (!nodePath.endsWith("/")) {
			nodePath += "/";
		}
		String parent = StoreManager.getParent(nodePath);

		Set<String> s = nodeWatchList.get(parent);
		if (s != null && !s.isEmpty()) {
			watchSet.addAll(s);
		}
		return watchSet;
	}

	public static synchronized void reloadWatchList() {
		nodeWatchList = StoreManager.getInstance("").getPathWatchList();
	}

}
