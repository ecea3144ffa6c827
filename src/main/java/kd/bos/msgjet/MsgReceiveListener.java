/*
 * Holds one process-wide receiver in a static slot.
 */
package kd.bos.msgjet;

/**
 * 消息通道的接收者；register 注册本节点唯一的接收者，通道订阅时交给订阅者
 */
public abstract class MsgReceiveListener {

	/**
	 * A volatile single slot: register replaces any earlier receiver, and the slot is null until
	 * the first register.
	 */
	private static volatile MsgReceiveListener reciver;

	public static void register(MsgReceiveListener listener) {
		reciver = listener;
	}

	public static MsgReceiveListener getReciver() {
		return reciver;
	}

	/**
	 * 收到通道上的一条消息
	 */
	public abstract void onMessage(String msg);
}
