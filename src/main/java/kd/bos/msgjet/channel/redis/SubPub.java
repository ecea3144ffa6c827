/*
 * Wraps one pooled Jedis connection for publishing and subscribing. The caller owns it and must
 * close it to return the connection.
 */
package kd.bos.msgjet.channel.redis;

import java.io.Closeable;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisException;

/**
 * 发布订阅用的Redis连接；close 归还连接池
 */
public class SubPub implements Closeable {

	private final Jedis jedis;

	SubPub(Jedis jedis) {
		this.jedis = jedis;
	}

	/**
	 * 发布消息；Redis的错误为KDException，原因是Jedis的异常
	 */
	public void publish(String channel, String message) {
		try {
			jedis.publish(channel, message);
		} catch (JedisException e) {
			// The channel name becomes the error detail, so the channel that failed appears in the
			// KDException.
			throw new KDException(BosErrorCode.redisWrite, channel, e);
		}
	}

	/**
	 * 订阅通道，阻塞到全部退订或连接断开
	 */
	public void subscribe(JedisPubSub pubSub, String... channels) {
		// Unlike publish, this does not convert Jedis exceptions. The calling thread stays in this
		// call, dispatching messages to pubSub, until it unsubscribes or the connection fails.
		jedis.subscribe(pubSub, channels);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
