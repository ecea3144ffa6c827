/*
 * Adds each destroyed session id to a static queue, so tests can wait on it without holding a
 * reference to the listener instance.
 */
package kd.bos.web;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.session.SessionListener;

/**
 * 测试用：SessionManagerListener 按名创建的会话监听之一，记下清理的会话
 */
public class SessionTimeoutListener implements SessionListener {

	public static final BlockingQueue<String> destroyed = new LinkedBlockingQueue<>();

	@Override
	public void destroy(String sessionId) {
		destroyed.add(sessionId);
	}
}
