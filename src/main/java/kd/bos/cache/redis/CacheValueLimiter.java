/*
 * Checks single Redis values against a byte limit. The property name is chosen at construction,
 * and its value is read again on each check.
 */
package kd.bos.cache.redis;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 单个缓存值的大小限制：不超过 redis.limit.valuesize[.type]（字节），type为null或未配置时用全局配置项；
 * 未设置或不大于0时不限制
 */
public class CacheValueLimiter {

	private static final String LIMIT_VALUE_SIZE = "redis.limit.valuesize";

	private final String limitKey;

	public CacheValueLimiter(String type) {
		String key = LIMIT_VALUE_SIZE + "." + type;
		// Example: type "order" uses redis.limit.valuesize.order only if that property exists.
		this.limitKey = type != null && System.getProperty(key) != null ? key : LIMIT_VALUE_SIZE;
	}

	public void checkByteValue(byte[] key, byte[] value) {
		CacheLimiter.check(limitKey, value.length, "value of " + SafeEncoder.encode(key));
	}
}
