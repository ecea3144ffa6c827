package kd.bos.msgjet.websocket;

/**
 * websocket事件监听；getType 为 listenerType 参数的值，null 时监听不带 listenerType 的连接
 */
public interface WebSocketListener {

	String getType();

	void onConnect(WebSocketObject ws);

	void onMessage(WebSocketObject ws, String msg);

	void onClose(WebSocketObject ws);
}
