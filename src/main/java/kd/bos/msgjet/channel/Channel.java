package kd.bos.msgjet.channel;

/**
 * 集群的消息通道
 */
public interface Channel {

	/**
	 * 向集群发送消息
	 */
	void send(String msg);

	/**
	 * 订阅通道，把收到的消息交给注册的接收者；订阅期间阻塞
	 */
	void registerCustomer();

	/**
	 * 结束本节点的订阅，registerCustomer 随之结束
	 */
	void unregisterCustomer();
}
