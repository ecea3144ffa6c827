/*
 * Borrows a pub/sub connection from the Redis pool for the URL held in the system property whose
 * name getSessionlessConfigKey(null) returns, and wraps it in SubPub.
 */
package kd.bos.msgjet.channel.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.exceptions.JedisException;

/**
 * 消息通道的Redis：配置项 redis.serversForCache
 */
public class RedisUtil {

	private RedisUtil() {
	}

	/**
	 * 借出一个连接；Redis的错误为KDException，原因是Jedis的异常
	 */
	public static SubPub getClient() {
		String configKey = CacheConfigKeys.getSessionlessConfigKey(null);
		try {
			// A missing or blank property makes RedisFactory.getPool throw its own KDException;
			// only Jedis failures are rewrapped here, with the config key as detail.
			return new SubPub(RedisFactory.getPool(System.getProperty(configKey)).getResource());
		} catch (JedisException e) {
			throw new KDException(BosErrorCode.redisRead, configKey, e);
		}
	}
}
