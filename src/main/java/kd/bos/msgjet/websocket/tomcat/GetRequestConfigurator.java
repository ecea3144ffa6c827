/*
 * Runs as the JSR-356 configurator during each websocket handshake. The request ends up in
 * sec.getUserProperties(), and endpoint code must look it up with the key
 * HandshakeRequest.class.getName().
 */
package kd.bos.msgjet.websocket.tomcat;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * 握手时把请求放入连接的用户属性（键为 HandshakeRequest 的类名），供读取参数和cookie
 */
public class GetRequestConfigurator extends ServerEndpointConfig.Configurator {

	@Override
	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
		sec.getUserProperties().put(HandshakeRequest.class.getName(), request);
	}
}
