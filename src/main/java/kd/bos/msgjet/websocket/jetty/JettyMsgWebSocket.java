/*
 * Jetty WebSocket endpoint that checks each session's token, groups sessions by their identifytype
 * query parameter and pushes text to them. Two static maps index sessions by identify and identify
 * by session; a read/write lock keeps them consistent. sendMessage reads the maps to pick targets
 * and prunes closed sessions, while connect and close add and remove entries. Connect, message and
 * close events are forwarded to each registered WebSocketListener whose type matches the request's
 * listenerType. Each event carries a WebSocketObject holding the token and identify.
 */
package kd.bos.msgjet.websocket.jetty;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.context.OperationContextCreator;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.TokenUtils;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;

import org.eclipse.jetty.websocket.api.CloseStatus;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class JettyMsgWebSocket {

	/**
	 * 用于存放web端 setidentifytype后的session
	 */
	private static Map<String, Set<Session>> map = new ConcurrentHashMap<String, Set<Session>>();
	/**
	 * 用于便于从session中查找identify
	 */
	private static Map<Session, String> sessionIdentifyMap = new ConcurrentHashMap<Session, String>();

	// map 操作读写锁
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * The read lock covers scanning session sets in sendMessage. The write lock covers adds and
	 * removals, which the plain HashSet values inside the map need.
	 */
	private static ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private static ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

	private static Log log = LogFactory.getLog(JettyMsgWebSocket.class);

	/**
	 * Held per endpoint instance, unlike the static session maps.
	 */
	private Map<String, WebSocketListener> listeners = new ConcurrentHashMap<>();

	/**
	 * 获取identify 缓存中的session
	 * 
	 * @param id
	 *            identifytype
	 * @return
	 */
	private static Set<Session> getIdentifySet(String id) {
		// Creates and stores an empty set for an unknown id. sendMessage looks up with
		// getOrDefault instead, which adds no entry.
		return map.computeIfAbsent(id, k -> new HashSet<>());
	}

	private static void removeSession(Session session) {
		// The reverse map shows which identify set holds the session. A session that was never
		// tracked, because it had no identifytype, is a no-op. The caller holds the write lock.
		String ident = sessionIdentifyMap.remove(session);
		if (ident != null) {
			Set<Session> sessions = getIdentifySet(ident);
			sessions.remove(session);
			// Empty sets are dropped, so the map holds only identifies that still have sessions.
			if (sessions.isEmpty()) {
				map.remove(ident);
			}
		}
	}

	/**
	 * 发送消息 留作公共方法使用
	 * 
	 * @param identifyId
	 *            = null 全部发送
	 * @param msg
	 *            发送内容
	 */
	public static void sendMessage(String identifyId, String msg) {
	    OperationContextCreator.getOrCreateForBos();
		boolean isOutputWebsocketLog = Boolean.getBoolean("websocket.log.enable");
		if (isOutputWebsocketLog)
			log.info("sendBrowerMsg from websocket:" + identifyId + ",message:" + msg);
		Set<Session> s;
		// A null identify targets every tracked session through the reverse map's live key set. An
		// unknown identify yields an empty set, and nothing is sent.
		if (identifyId == null) {
			s = sessionIdentifyMap.keySet();
		} else
			s = map.getOrDefault(identifyId, new HashSet<>());
		Set<Session> removeSet = new HashSet<>();
		Set<Session> sendSet = new HashSet<>();
		String logmsg = "sendBrowerMsg to brower:" + identifyId + ",message:" + msg;
		try {
			// Under the read lock, sessions are only sorted into open and closed. Sending happens
			// after the lock is released, so network writes do not block connects and closes.
			rlock.lock();
			if (s.isEmpty() && isOutputWebsocketLog)
				log.warn("hasn`t session:" + logmsg);
			s.forEach(session -> {
				if (session.isOpen())
					sendSet.add(session);
				else {
					removeSet.add(session);
					if (isOutputWebsocketLog)
						log.warn("session closed:" + logmsg);
				}
			});
		} finally {
			rlock.unlock();
		}
		sendSet.forEach(session -> {
			try {
				// The returned Future is not checked, so only exceptions thrown by the call itself
				// reach the catch block.
				session.getRemote().sendStringByFuture(msg);
				if (isOutputWebsocketLog)
					log.info(logmsg);
			} catch (Exception e) {
				log.error("session closed:" + logmsg, e);
			}
		});
		// Closed sessions are removed under the write lock. removeSession does nothing for a
		// session that onWebSocketClose has already removed.
		if (removeSet.isEmpty() == false) {
			try {
				wlock.lock();
				removeSet.forEach(session -> removeSession(session));
			} finally {
				wlock.unlock();
			}
		}
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		if (session.isOpen()) {
			String token = JettyParamManager.getToken(session);
			// check has already closed the session with code 4001 when the token is invalid.
			if (!check(session, token))
				return;

			String ident = JettyParamManager.getParamterFromQueryStr(session.getUpgradeRequest(), "identifytype");
			String paramListener = JettyParamManager.getParamterFromQueryStr(session.getUpgradeRequest(),
					"listenerType");

			if (Boolean.getBoolean("websocket.log.enable")) {
				log.info("OnConnected! identifytype:" + ident);
			}

			// Only sessions that supply identifytype are tracked. Others stay connected but are
			// never reached by sendMessage, not even by a broadcast.
			try {
				wlock.lock();
				if (ident != null) {
					getIdentifySet(ident).add(session);
					sessionIdentifyMap.put(session, ident);
				}
			} finally {
				wlock.unlock();
			}
			// Connect listeners are notified only for tracked sessions. A failing listener is
			// logged and does not stop the rest.
			if (ident != null) {
				listeners.forEach((k, v) -> {
					try {
						if (isContain(v.getType(), paramListener)) {
							v.onConnect(new WebSocketObject() {

								@Override
								public String getSessionId() {
									return token;
								}

								@Override
								public String getIdentifyType() {
									return ident;
								}
							});
						}
					} catch (Exception e) {
						log.error(e);
					}
				});
			}
		}
	}

	@OnWebSocketMessage
	public void onMessage(Session session, String msg) {
		String token = JettyParamManager.getToken(session);
		// The token is checked again on every message, and the session is closed if it fails.
		if (!check(session, token))
			return;
		String ident = JettyParamManager.getParamterFromQueryStr(session.getUpgradeRequest(), "identifytype");
		String paramListener = JettyParamManager.getParamterFromQueryStr(session.getUpgradeRequest(), "listenerType");
		if (Boolean.getBoolean("websocket.log.enable")) {
			log.info("receive msg：" + msg + ", identifytype: " + ident);
		}

		// Unlike connect, message listeners are notified even when identifytype is absent.
		listeners.forEach((k, v) -> {
			try {
				if (isContain(v.getType(), paramListener)) {
					v.onMessage(new WebSocketObject() {

						@Override
						public String getSessionId() {
							return token;
						}

						@Override
						public String getIdentifyType() {
							return ident;
						}
					}, msg);
				}
			} catch (Exception e) {
				log.error(e);
			}
		});

	}

	@OnWebSocketClose
	public void onWebSocketClose(Session session, int statusCode, String reason) {
		// When the system property msgjet.connection.close.nolock is true, no removal happens
		// here. A closed session then stays in the maps until a later sendMessage finds it closed.
		if (Boolean.getBoolean("msgjet.connection.close.nolock") == false)
			try {
				wlock.lock();
				removeSession(session);
			} finally {
				wlock.unlock();
			}

		UpgradeRequest request = session.getUpgradeRequest();
		String tenantKey = JettyParamManager.getParamterFromQueryStr(request, JettyParamManager.TENANTSESSIONKEY);
		// The token is resolved as in getToken (tenant cookie first, then the token parameter),
		// but the session is not closed and the token is not validated.
		String wstk = JettyParamManager.getFromCookie(session.getUpgradeRequest(), tenantKey);
		if (wstk == null)
			wstk = JettyParamManager.getParamterFromQueryStr(request, "token");
		String ident = JettyParamManager.getParamterFromQueryStr(request, "identifytype");
		String paramListener = JettyParamManager.getParamterFromQueryStr(session.getUpgradeRequest(), "listenerType");
		if (Boolean.getBoolean("websocket.log.enable")) {
			log.info("websocket close, identifytype: " + ident + ",statusCode: " + statusCode + ",reason: " + reason);
		}
		// Close listeners are notified only when both a token and an identify are present.
		if (wstk != null && ident != null) {
			String token = wstk;
			listeners.forEach((k, v) -> {
				try {
					if (isContain(v.getType(), paramListener)) {
						v.onClose(new WebSocketObject() {

							@Override
							public String getSessionId() {
								return token;
							}

							@Override
							public String getIdentifyType() {
								return ident;
							}
						});
					}
				} catch (Exception e) {
					OperationContextCreator.getOrCreateForBos();
					log.error(e);
				}
			});
		}
	}

	@OnWebSocketError
	public void onWebSocketError(Session session, Throwable e) {
		// Errors on sessions that are already closed are not logged. An open session is
		// token-checked first, which may close it.
		if (session.isOpen()) {
			String token = JettyParamManager.getToken(session);
			if (!check(session, token))
				return;
			String ident = JettyParamManager.getParamterFromQueryStr(session.getUpgradeRequest(), "identifytype");
			if (Boolean.getBoolean("websocket.log.enable")) {
				log.warn("onWebSocketError! identifytype:" + ident, e);
			}
		}
	}

	// 是否包含
	private boolean isContain(String type, String paramListener) {
		// Matches when both values are null or both are equal. For example, a listener of type
		// "chat" matches listenerType=chat, and a null-type listener matches only requests without
		// listenerType.
		return (paramListener == null && type == null)
				|| (paramListener != null && paramListener.equals(type));
	}

	private boolean check(Session session, String token) {
		boolean isValite = TokenUtils.checkToken(token);
		OperationContextCreator.getOrCreateForBos();
		if (!isValite) {
			if (Boolean.getBoolean("websocket.log.enable")) {
				log.error("Unauthed session in cluster " + Instance.getClusterName());
			}
			// 4001 lies in the 4000–4999 range that RFC 6455 leaves for application-defined close
			// codes.
			session.close(new CloseStatus(4001, "not Authed session "));
		}
		return isValite;
	}

	public void registerListener(WebSocketListener listener) {
		// Listeners are keyed by class name, so a second listener of the same class replaces the
		// first.
		listeners.put(listener.getClass().getName(), listener);
	}

}
