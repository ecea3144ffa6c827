/*
 * Returns the message channel by delegating to RedisChannel.getInstance() on each call; the class
 * cannot be instantiated.
 */
package kd.bos.msgjet.channel;

import kd.bos.msgjet.channel.redis.RedisChannel;

/**
 * 消息通道工厂：集群的消息通道为Redis的发布订阅
 */
public class ChannelFactory {

	private ChannelFactory() {
	}

	public static Channel getChannel() {
		return RedisChannel.getInstance();
	}
}
