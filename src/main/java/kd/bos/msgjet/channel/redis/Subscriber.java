/*
 * Jedis pub/sub listener that passes each message body, without its channel name, to the
 * MsgReceiveListener given through setReciver.
 */
package kd.bos.msgjet.channel.redis;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;
import redis.clients.jedis.JedisPubSub;

/**
 * 消息通道的订阅者：把收到的消息交给接收者
 */
public class Subscriber extends JedisPubSub {

	private static Log log = LogFactory.getLog(Subscriber.class);

	private MsgReceiveListener reciver;

	public void setReciver(MsgReceiveListener reciver) {
		this.reciver = reciver;
	}

	@Override
	public void onMessage(String channel, String message) {
		// Messages that arrive before a receiver is set are dropped silently.
		if (reciver == null) {
			return;
		}
		try {
			reciver.onMessage(message);
		} catch (Exception e) {
			// 一条消息处理失败不中断订阅
			log.error("msgjet receive message error", e);
		}
	}
}
