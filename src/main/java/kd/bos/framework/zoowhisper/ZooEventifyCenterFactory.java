/*
 * Hands out one shared ZooEventifyCenter per type string, created on the first request and cached
 * in a concurrent map.
 */
package kd.bos.framework.zoowhisper;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.superzoo.SuperZooEventifyCenter;
import kd.bos.framework.zoowhisper.zookeeper.ZKZooEventityCenter;

public class ZooEventifyCenterFactory {

	private static ConcurrentHashMap<String, ZooEventifyCenter> centers = new ConcurrentHashMap<String, ZooEventifyCenter>(2);

	public static ZooEventifyCenter getMessageCenter() {
		// Without the bos.zoowhisper.type property, the type is "zookeeper".
		return getMessageCenter(System.getProperty("bos.zoowhisper.type", "zookeeper"));
	}

	public static ZooEventifyCenter getMessageCenter(String type) {

		return centers.computeIfAbsent(type, x -> {
			if ("zookeeper".equals(type)) {
				return new ZKZooEventityCenter();
			}
			if ("redis".equals(type)) {
				return new SuperZooEventifyCenter();
			}

			// Any other type throws KDException from inside computeIfAbsent, so nothing is cached
			// and each later call with that type throws again.
			throw new KDException(BosErrorCode.actionNotFound, "not support type " + type);
		});
	}
}
