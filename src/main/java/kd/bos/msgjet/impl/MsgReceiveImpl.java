/*
 * Splits each channel message at its first newline and hands the identify type and the remainder
 * to both the Jetty and the Tomcat websocket senders.
 */
package kd.bos.msgjet.impl;

import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.websocket.jetty.JettyMsgWebSocket;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpoint;

/**
 * 把通道上收到的消息推送给本节点的浏览器会话（Jetty和Tomcat的websocket）。
 * 消息为 identifytype + "\n" + 内容，identifytype为空时推送给所有会话；没有换行的消息（如心跳）不推送。
 */
public class MsgReceiveImpl extends MsgReceiveListener {

	@Override
	public void onMessage(String msg) {
		int i = msg.indexOf('\n');
		if (i < 0) {
			return;
		}
		// Example: "\nhi" gives ident null and text "hi"; "A\nx\ny" gives "A" and "x\ny", because
		// only the first newline splits.
		String ident = i == 0 ? null : msg.substring(0, i);
		String text = msg.substring(i + 1);
		JettyMsgWebSocket.sendMessage(ident, text);
		MsgwatchEndpoint.sendMessage(ident, text);
	}
}
