/*
 * Wraps Redis string, hash and set commands so that each call borrows a pooled connection, runs
 * one action and returns the connection. The property name holding the Redis URL is fixed at
 * construction, but the URL itself is read on each call. Connection failures go through the HA
 * policy: retry once if asked, then throw or return a fallback value chosen per method.
 */
package kd.bos.cache;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Redis上的无会话分布式缓存：键值、哈希和集合。Redis的URL来自区域的配置项，
 * 区域未配置时用全局的 redis.serversForCache。
 */
public class DistributeSessionlessCache {

	private final String configKey;
	private final DistributeCacheHAPolicy policy;

	DistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		// A null or empty region falls back to the global name; e.g. region "order" tries
		// "redis.serversForCache.order" and keeps it only if that property is set.
		String key = CacheConfigKeys.getSessionlessConfigKey(region == null || region.isEmpty() ? null : region);
		this.configKey = System.getProperty(key) != null ? key : CacheConfigKeys.getSessionlessConfigKey(null);
		this.policy = policy;
	}

	public String get(String key) {
		return call(j -> j.get(key), null);
	}

	public boolean contains(String key) {
		return call(j -> j.exists(key), false);
	}

	public void remove(String key) {
		call(j -> j.del(key), null);
	}

	/** 哈希字段的值 */
	public String get(String type, String key) {
		return call(j -> j.hget(type, key), null);
	}

	/** 多个哈希字段的值，按keys的顺序，不存在的为null */
	public List<String> get(String type, String[] keys) {
		// When a failure is swallowed, the fallback holds one null per requested field, the same
		// as hmget returns for absent fields.
		return call(j -> j.hmget(type, keys), Collections.nCopies(keys.length, null));
	}

	/** 哈希的所有字段 */
	public List<String> getKeys(String type) {
		return call(j -> new java.util.ArrayList<>(j.hkeys(type)), Collections.emptyList());
	}

	/** 写入哈希字段，并把整个哈希的过期时间设为timeout */
	public void put(String type, String key, String value, int timeout, TimeUnit unit) {
		call(j -> {
			j.hset(type, key, value);
			// The expiry covers the whole hash, so writing any field resets the lifetime of all
			// its fields; the timeout is truncated to whole seconds.
			return j.expire(type, (int) unit.toSeconds(timeout));
		}, null);
	}

	public void remove(String type, String... keys) {
		call(j -> j.hdel(type, keys), null);
	}

	/** 加入集合，并把集合的过期时间设为timeout（秒） */
	public void addToSet(String key, String[] values, int timeout) {
		addToSet(key, values, timeout, TimeUnit.SECONDS);
	}

	public void addToSet(String key, String[] values, int timeout, TimeUnit unit) {
		call(j -> {
			j.sadd(key, values);
			return j.expire(key, (int) unit.toSeconds(timeout));
		}, null);
	}

	/** 集合的所有值；集合不存在时为null */
	public String[] getSetValues(String key) {
		Set<String> values = call(j -> j.smembers(key), Collections.emptySet());
		// An empty set, a missing key and a swallowed failure all come back as null.
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	public void removeSetValues(String key, String[] values) {
		call(j -> j.srem(key, values), null);
	}

	private <T> T call(Function<Jedis, T> action, T missing) {
		try {
			return callOnce(action);
		} catch (JedisConnectionException e) {
			if (policy.isRetry()) {
				try {
					return callOnce(action);
				} catch (JedisConnectionException retryFailure) {
					e = retryFailure;
				}
			}
			if (policy.isThrowException()) {
				throw new KDException(BosErrorCode.redisRead, configKey, e);
			}
			return missing;
		}
	}

	private <T> T callOnce(Function<Jedis, T> action) {
		try (Jedis jedis = RedisFactory.getPool(System.getProperty(configKey)).getResource()) {
			return action.apply(jedis);
		}
	}
}
