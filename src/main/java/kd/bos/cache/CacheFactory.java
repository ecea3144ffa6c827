package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工厂
 */
public class CacheFactory {

	private static final CacheFactory common = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> sessionlessCaches = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return getDistributeSessionlessCache(region, new DistributeCacheHAPolicy(false, true));
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return sessionlessCaches.computeIfAbsent(region + "/" + policy.isRetry() + "/" + policy.isThrowException(),
				k -> new DistributeSessionlessCache(region, policy));
	}
}
