/*
 * Reads WebSocket size and timeout limits from JVM system properties, falling back to the defaults
 * shown when a property is missing or not a valid number.
 */
package kd.bos.msgjet.websocket;

public class WebSocketConfig {

	public static int getMaxTextMessageSize() {
		// The default is 512 * 1024 = 524288.
		return Integer.getInteger("websocket.max.text.message.size", 512 * 1024);
	}

	public static int getMaxBinaryMessageSize() {
		return Integer.getInteger("websocket.max.binary.message.size", 512 * 1024);
	}

	public static int getMaxTextMessageBufferSize() {
		// The default is 32 * 1024 = 32768.
		return Integer.getInteger("websocket.max.text.message.buffer.size", 32 * 1024);
	}

	public static int getMaxBinaryMessageBufferSize() {
		return Integer.getInteger("websocket.max.binary.message.buffer.size", 32 * 1024);

	}

	public static long getIdleTimeout() {
		// The value is in milliseconds; the default is 100 * 60 * 1000 = 6000000.
		return Long.getLong("websocket.idle.timeout", 100 * 60 * 1000L); // 100min
	}

	public static long getAsyncWriteTimeout() {
		return Long.getLong("websocket.async.write.timeout", 10 * 1000L); // 10s
	}
}
