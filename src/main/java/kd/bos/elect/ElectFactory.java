/*
 * Keeps one Elector per name, created atomically on the first request; the returned elector has
 * not been started.
 */
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 选举器：每个选举名一个
 */
public class ElectFactory {

	private static final Map<String, Elector> electors = new ConcurrentHashMap<>();

	private ElectFactory() {
	}

	public static Elector getElector(String name) {
		return electors.computeIfAbsent(name, Elector::new);
	}
}
