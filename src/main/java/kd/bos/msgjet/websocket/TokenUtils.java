/*
 * Checks a websocket token by asking the Redis session cache whether a session with that id
 * exists; a null token is rejected without a lookup.
 */
package kd.bos.msgjet.websocket;

import kd.bos.cache.redis.RedisSessionableCache;

public class TokenUtils {

	private TokenUtils() {
	}

	/**
	 * token 为会话缓存中一个存活的会话时有效
	 */
	public static boolean checkToken(String token) {
		return token != null && new RedisSessionableCache().existsSession(token);
	}
}
