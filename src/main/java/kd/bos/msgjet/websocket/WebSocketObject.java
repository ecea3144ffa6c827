/*
 * Read-only view of one browser websocket connection, giving its session token and identify type.
 */
package kd.bos.msgjet.websocket;

/**
 * 一个浏览器的websocket连接
 */
public interface WebSocketObject {

	/**
	 * 连接的会话token
	 */
	String getSessionId();

	String getIdentifyType();
}
