/*
 * Keeps one JedisPool per trimmed URL in a concurrent map and lends connections from it.
 * getJedisClient wraps a borrowed connection in JedisClient, while getPool also serves callers
 * that take the raw pool. Pools are created lazily on first use, and this class never removes
 * them.
 */
package kd.bos.redis;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis连接：每个URL一个连接池。URL为 host:port 或 redis://[:password@]host:port[/db]
 */
public class RedisFactory {

	private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

	private RedisFactory() {
	}

	/**
	 * 从URL对应的连接池借出一个连接，用完须 close 归还
	 */
	public static JedisClient getJedisClient(String url) {
		return new JedisClient(getPool(url).getResource());
	}

	public static JedisPool getPool(String url) {
		// Null or blank URLs fail before the map is touched. Trimming makes " h:6379 " and
		// "h:6379" share one pool.
		if (url == null || url.trim().isEmpty()) {
			throw new KDException(BosErrorCode.redisRead, "redis url is not configured");
		}
		return pools.computeIfAbsent(url.trim(), RedisFactory::createPool);
	}

	private static JedisPool createPool(String url) {
		String uri = url.startsWith("redis://") ? url : "redis://" + url;
		JedisPoolConfig config = new JedisPoolConfig();
		// Pool size comes from the redis.pool.maxTotal system property, 64 when unset. It is read
		// only when a pool is created, so a later change does not affect existing pools.
		config.setMaxTotal(Integer.getInteger("redis.pool.maxTotal", 64));
		return new JedisPool(config, URI.create(uri));
	}
}
