/*
 * Resolves a Redis URL from system properties for the temp file cache and opens a client for it.
 * The result pairs the client with the config key that actually supplied the URL.
 */
package kd.bos.cache.tempfile;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class TempFileJedisUtil {
	private static final Log logger = LogFactory.getLog(RedisTempFileCache.class);
	private static final String CONFIGKEY = "tempfile.redis";

	/**
	 * isBroken is ignored; any non-null client is closed.
	 */
	protected static void release(JedisClient jedis, boolean isBroken) {
		if (jedis != null)
			jedis.close();
	}

	protected static JedisInfo getJedis() {
		return getJedis(CONFIGKEY);
	}

	/**
	 * Tries the given key, then the sessionless "tempfile" key, then the global sessionless key,
	 * stopping at the first property that is set.
	 */
	protected static JedisInfo getJedis(String configKey) {
		String url = System.getProperty(configKey);
		if (url == null) {
			configKey = CacheConfigKeys.getSessionlessConfigKey("tempfile");
			url = System.getProperty(configKey);
		}

		if (url == null) {
			logger.warn("TempFile cache not found for (configKey=" + configKey + "), use global sessionless cache.");
			configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}

		TempFileJedisUtil.JedisInfo jedisInfo = new TempFileJedisUtil.JedisInfo();
		jedisInfo.jedis = RedisFactory.getJedisClient(url);
		// Records the key that was finally used, which can differ from the key passed in.
		jedisInfo.configKey = configKey;
		return jedisInfo;
	}

	static class JedisInfo {
		protected JedisClient jedis;
		protected String configKey;
	}
}
