/*
 * Per-thread map with string keys, created empty on first access. put and get touch only the
 * calling thread's map. clear, reached through ThreadLocalUtils, drops the map, so the next access
 * starts empty.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程携带的键值：只在当前线程可见，线程生命周期结束时清空
 */
public class ThreadTruck {

	private static final ThreadLocal<Map<String, Object>> truck = ThreadLocal.withInitial(HashMap::new);

	private ThreadTruck() {
	}

	public static void put(String key, Object value) {
		truck.get().put(key, value);
	}

	public static Object get(String key) {
		return truck.get().get(key);
	}

	static void clear() {
		truck.remove();
	}
}
