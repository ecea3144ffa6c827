/*
 * Single-method callback that receives only the id of the destroyed session.
 */
package kd.bos.session;

/**
 * 会话监听：会话超时被清理时调用（见 SessionManagerListener）
 */
public interface SessionListener {

	void destroy(String sessionId);
}
