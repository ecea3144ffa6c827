/*
 * Thin wrapper over one pooled Jedis connection that exposes a small set of key, expiring-value
 * and hash-field commands, each in string and byte-array forms. Every method passes straight
 * through to Jedis and returns its result. The constructor is package-private, so instances come
 * from RedisFactory.getJedisClient, and close returns the connection to its pool.
 */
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

	public String get(String key) {
		return jedis.get(key);
	}

	public byte[] get(byte[] key) {
		return jedis.get(key);
	}

	/**
	 * Sets the value together with its time to live in seconds, in one Redis SETEX command.
	 */
	public String setex(String key, int seconds, String value) {
		return jedis.setex(key, seconds, value);
	}

	public String setex(byte[] key, int seconds, byte[] value) {
		return jedis.setex(key, seconds, value);
	}

	/**
	 * Returns 1 when the key was newly set and 0 when it already existed, as Redis SETNX does.
	 */
	public Long setnx(byte[] key, byte[] value) {
		return jedis.setnx(key, value);
	}

	/**
	 * Returns 1 when the timeout was set and 0 when the key does not exist.
	 */
	public Long expire(byte[] key, int seconds) {
		return jedis.expire(key, seconds);
	}

	public Boolean exists(String key) {
		return jedis.exists(key);
	}

	public Boolean exists(byte[] key) {
		return jedis.exists(key);
	}

	public Long del(String key) {
		return jedis.del(key);
	}

	public Long del(byte[] key) {
		return jedis.del(key);
	}

	public String hget(String key, String field) {
		return jedis.hget(key, field);
	}

	public byte[] hget(byte[] key, byte[] field) {
		return jedis.hget(key, field);
	}

	/**
	 * Returns 1 when the field was added and 0 when the hash already had that field; an existing
	 * value is left unchanged.
	 */
	public Long hsetnx(String key, String field, String value) {
		return jedis.hsetnx(key, field, value);
	}

	public Long hsetnx(byte[] key, byte[] field, byte[] value) {
		return jedis.hsetnx(key, field, value);
	}
}
