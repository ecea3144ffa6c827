/*
 * Holds the in-process listeners for each watched path, keyed by the exact path string, so callers
 * must normalise paths the same way. SuperZooEventifyCenter appends "/" before calling addWatch.
 * The map is concurrent, but each path's list is a plain ArrayList.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.framework.zoowhisper.NodeChangeListener;

public class LocalListernersManager {
	private static Map<String,List<NodeChangeListener>> listenerMap = new ConcurrentHashMap<String,List<NodeChangeListener>>(2);

	public static void addWatch(String path,NodeChangeListener configChangeListener) {
		List<NodeChangeListener> listeners = listenerMap.computeIfAbsent(path, k -> new ArrayList<NodeChangeListener>(1));
		listeners.add(configChangeListener);
	}
	public static List<NodeChangeListener> getListeners(String path){
		// Asking for an unknown path creates and stores an empty list, so the result is never
		// null.
		return listenerMap.computeIfAbsent(path, k -> new ArrayList<NodeChangeListener>(1));
	}
	public static void removeWatch(String path, NodeChangeListener configChangeListener) {
		List<NodeChangeListener> listeners = listenerMap.get(path);
		// Removing from a path that was never watched does nothing.
		if (listeners != null) {
			listeners.remove(configChangeListener);
		}
	}


}
