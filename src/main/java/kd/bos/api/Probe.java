/*
 * Keeps, in a static concurrent map, the latest wall-clock millisecond at which each named
 * resource was touched; each later touch overwrites the earlier time.
 */
package kd.bos.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 外部资源（如redis）的使用探针：记录每种资源最近一次被使用的时间
 */
public class Probe {

	private static final Map<String, Long> lastTouched = new ConcurrentHashMap<>();

	private Probe() {
	}

	public static void touch(String resource) {
		lastTouched.put(resource, System.currentTimeMillis());
	}
}
