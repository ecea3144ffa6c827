package kd.bos.redis;

import java.io.Closeable;

import redis.clients.jedis.Jedis;

/**
 * 从连接池借出的Redis连接；close 归还连接池
 */
public class JedisClient implements Closeable {

	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	@Override
	public void close() {
		jedis.close();
	}
}
