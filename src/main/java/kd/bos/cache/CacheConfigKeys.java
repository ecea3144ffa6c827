/*
 * Builds the system-property names whose values are Redis URLs: a global sessionless name with an
 * optional per-type suffix, and one fixed session name.
 */
package kd.bos.cache;

/**
 * 缓存的配置项名；配置项的值为Redis的URL
 */
public class CacheConfigKeys {

	private static final String SESSIONLESS = "redis.serversForCache";
	private static final String SESSIONABLE = "redis.serversForSession";

	private CacheConfigKeys() {
	}

	/**
	 * 无会话缓存的配置项：type为null时为全局的 redis.serversForCache，否则为 redis.serversForCache.type
	 */
	public static String getSessionlessConfigKey(String type) {
		return type == null ? SESSIONLESS : SESSIONLESS + "." + type;
	}

	public static String getSessionableConfigKey() {
		return SESSIONABLE;
	}
}
