/*
 * Accepts browser WebSocket connections at /msgwatch/, checks each one's token, and pushes text
 * messages out to the connected sessions. Each connection is filed under the value of its
 * identifytype query parameter, in two maps kept in step under one read/write lock: identify type
 * to sessions, and session to identify type. sendMessage reads those maps to find its targets and
 * drops sessions it finds closed. Open, close and incoming-message events are passed on to
 * WebSocketListener instances found through ServiceLoader; each listener gets an object holding
 * the token and the identify type. The listener set is fixed once, at class initialization.
 */
package kd.bos.msgjet.websocket.tomcat;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.TokenUtils;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;

@ServerEndpoint(value = "/msgwatch/", configurator = GetRequestConfigurator.class)
public class MsgwatchEndpoint extends Endpoint {

    // 浏览器中保存Session 的key
    private static final String TENANTSESSIONKEY = "tenantsessionkey";
    //WebSocket事件监听
    private static String LISTENER_CONFIG = "kd.bos.web.WebSocketIdRecorder,kd.bos.web.qing.QingWebSockerListener,kd.bos.print.service.helper.ClientMsgListener," + System.getProperty("websocket.listener.config", "");

    /**
     * Identify type to its open sessions. Entries are created on demand by getIdentifySet and are
     * not removed when their set becomes empty.
     */
    private static Map<String, Set<Session>> map = new ConcurrentHashMap<>();
    /**
     * Reverse index, session to identify type. Only sessions that sent an identifytype parameter
     * are stored here, so a broadcast through this key set reaches only those sessions.
     */
    private static Map<Session, String> sessionIdentifyMap = new ConcurrentHashMap<>();

    /**
     * Guards changes that must touch both maps together. Writers take the write lock; sendMessage
     * takes the read lock while it picks its targets.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
    private static ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

    private static Log log = LogFactory.getLog(MsgwatchEndpoint.class);

    /**
     * Keyed by listener class name, so a second instance of the same class replaces the first.
     */
    private static Map<String, WebSocketListener> listeners = new ConcurrentHashMap<>();

    static {
        // This block must stay below the listeners and log initializers: static initializers run
        // in source order, and registerListener needs both fields already set.
        registerListener();
    }

    /**
     * Returns false, after closing the session with code 4001, when TokenUtils rejects the token
     * (a null token included). A failed close is logged only when the system property
     * websocket.log.enable is true.
     */
    private static boolean check(Session session, String token) {
        OperationContextCreator.getOrCreateForBos();
        boolean isValite = TokenUtils.checkToken(token);
        if (!isValite) {
            try {
                session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(4001), "not Authed session"));
            } catch (IOException e) {
                if (Boolean.getBoolean("websocket.log.enable")) {
                    log.error("MsgwatchEndpoint onOpen close exception", e);
                }
            }
        }
        return isValite;
    }

    /**
     * Token lookup order. If the tenantsessionkey query parameter is present, its value names a
     * cookie, and that cookie's value is used first. When the cookie is missing, the token query
     * parameter is used, and the session is closed with 4001 if that is missing too. Without
     * tenantsessionkey, the token parameter is used directly, and a missing token is left for
     * check to reject.
     */
    private static String getToken(Session session) {
        HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get(HandshakeRequest.class.getName());
        String tenantKey = getParamterFromQueryStr(request, TENANTSESSIONKEY);
        String token = null;
        if (tenantKey != null) {
            String wstk = getFromCookie(request, tenantKey);
            if (wstk != null) {
                token = wstk;
            } else {
                token = getParamterFromQueryStr(request, "token");
                if (token == null) {
                    try {
                        session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(4001), "not Authed cannot got tenant session of "));
                    } catch (IOException e) {
                        OperationContextCreator.getOrCreateForBos();
                        if (Boolean.getBoolean("websocket.log.enable")) {
                            log.error("MsgwatchEndpoint onOpen close exception", e);
                        }
                    }
                }
            }
        } else {
            token = getParamterFromQueryStr(request, "token");
        }
        return token;
    }

    /**
     * Returns the first value given for the key, or null when the parameter is absent.
     */
    private static String getParamterFromQueryStr(HandshakeRequest request, String key) {
        List<String> tokenLs = request.getParameterMap().get(key);
        if (tokenLs != null) {
            return tokenLs.get(0);
        }
        return null;
    }

    /**
     * Only the first cookie header value is examined. Each pair is split at its first '=', and the
     * name is trimmed but the value is not. Example: header "a=1; k=x=y" with wstkid "k" returns
     * "x=y"; a pair with no '=' is skipped.
     */
    private static String getFromCookie(HandshakeRequest req, String wstkid) {
        List<String> list = req.getHeaders().get("cookie");
        if (wstkid == null || list == null || list.size() == 0) {
            return null;
        }
        String cookiestr = list.get(0);
        String[] cookieStrs = cookiestr.split(";");
        if (cookieStrs != null && cookieStrs.length > 0) {
            for (String cookieStr : cookieStrs) {
                if (!cookieStr.contains("=")) {
                    continue;
                }
                String[] cookieArr = cookieStr.split("=", 2);
                if (wstkid.equals(cookieArr[0].trim())) { //返回租户的websocket session id
                    return cookieArr[1];
                }
            }
        }
        return null;
    }

    /**
     * Callers hold the write lock so that both maps change together.
     */
    private static void removeSession(Session session) {
        String ident = sessionIdentifyMap.remove(session);
        if (ident != null) {
            getIdentifySet(ident).remove(session);
        }
    }

    private static Set<Session> getIdentifySet(String id) {
        return map.computeIfAbsent(id, k -> new HashSet<>());
    }

    /**
     * A null identifyId broadcasts to every session that has an identify type; an unknown id
     * yields an empty set and creates no map entry. Targets are split into open and closed while
     * holding the read lock. Sending happens outside the lock, so a slow or failing peer does not
     * block writers. Closed sessions are then removed under the write lock.
     */
    public static void sendMessage(String identifyId, String msg) {
        OperationContextCreator.getOrCreateForBos();
        boolean isOutputWebsocketLog = Boolean.getBoolean("websocket.log.enable");
        if (isOutputWebsocketLog) {
            log.info("sendBrowerMsg from websocket:" + identifyId + ",message:" + msg);
        }
        Set<Session> s;
        if (identifyId == null) {
            s = sessionIdentifyMap.keySet();
        } else {
            s = map.getOrDefault(identifyId, new HashSet<>());
        }
        Set<Session> removeSet = new HashSet<>();
        Set<Session> sendSet = new HashSet<>();
        try {
            rlock.lock();
            s.forEach(session -> {
                if (session.isOpen()) {
                    sendSet.add(session);
                } else {
                    removeSet.add(session);
                }
            });
        } finally {
            rlock.unlock();
        }
        sendSet.forEach(session -> {
            try {
                // Asynchronous send. An exception thrown here is logged per session, so the
                // remaining sessions still receive the message.
                session.getAsyncRemote().sendText(msg);
                if (isOutputWebsocketLog) {
                    log.info(msg);
                }
            } catch (Exception e) {
                log.error("session sendText error:", e);
            }
        });
        if (!removeSet.isEmpty()) {
            try {
                wlock.lock();
                removeSet.forEach(session -> removeSession(session));
            } finally {
                wlock.unlock();
            }
        }
    }

    private static void registerListener() {
        ServiceLoader<WebSocketListener> serviceLoader = ServiceLoader.load(WebSocketListener.class);
        Iterator itr = serviceLoader.iterator();
        while (itr.hasNext()) {
            try {
                Object listener = itr.next();
                // Catching Error as well lets one provider that fails to load be logged and
                // skipped without stopping the rest.
                if (listener instanceof WebSocketListener && LISTENER_CONFIG.contains(listener.getClass().getName())) {
                    registerListener((WebSocketListener) listener);
                }
            } catch (Exception | Error e) {
                log.warn("Load WebSocketListener failed,errorMessage:" + e.getMessage(), e);
            }
        }
    }

    private static void registerListener(WebSocketListener listener) {
        listeners.put(listener.getClass().getName(), listener);
        log.info("MsgwatchEndpoint serviceLoader successfully loaded class: {}", listener.getClass().getName());
    }

    /**
     * 监听器类型比较：两者都为null，或者paramListener与type相同
     * */
    private static boolean isContain(String type,String paramListener) {
        // Examples: a listener type "print" matches a listenerType of "print"; a null type matches
        // only when listenerType is absent; a type "print" never matches an absent listenerType.
        return (paramListener == null && type == null) || (paramListener != null && paramListener.equals(type));
    }

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        if (session.isOpen()) {
            String token = getToken(session);
            // If the token fails, check has already closed the session, so no handler or map entry
            // is added.
            if (!check(session, token)) {
                return;
            }
            session.addMessageHandler(new MsgwatchMessageHandler(session));
            HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get(HandshakeRequest.class.getName());
            String ident = getParamterFromQueryStr(request, "identifytype");
            String paramListener = getParamterFromQueryStr(request,"listenerType");
            try {
                // The session is indexed only when identifytype is present. A session without it
                // can still send messages but is never reached by sendMessage.
                wlock.lock();
                if (ident != null) {
                    getIdentifySet(ident).add(session);
                    sessionIdentifyMap.put(session, ident);
                }
            } finally {
                wlock.unlock();
            }
            //fire onconnect
            if (ident != null) {
                // Each listener is called in its own try block, so one failing listener does not
                // stop the rest. The session id passed on is the token, not the container's
                // session id.
                listeners.forEach((k, v) -> {
                    try {
                        if (isContain(v.getType(),paramListener)) {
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

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        try {
            wlock.lock();
            // Removal happens first, so a later send never picks up a session that is closing.
            removeSession(session);
        } finally {
            wlock.unlock();
        }
        HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get(HandshakeRequest.class.getName());
        String tenantKey = getParamterFromQueryStr(request, TENANTSESSIONKEY);
        // The token is re-read without validation and without closing anything. When
        // tenantsessionkey is absent, getFromCookie returns null and the token query parameter is
        // used instead.
        String wstk = getFromCookie(request, tenantKey);
        if (wstk == null) {
            wstk = getParamterFromQueryStr(request, "token");
        }
        String ident = getParamterFromQueryStr(request, "identifytype");
        String paramListener = getParamterFromQueryStr(request,"listenerType");
        //fire onClose
        if (wstk != null && ident != null) {
            String token = wstk;
            listeners.forEach((k, v) -> {
                try {
                    if (isContain(v.getType(),paramListener)) {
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

    @Override
    public void onError(Session session, Throwable throwable) {
        // A failed token check closes the session here too. The error itself is logged only when
        // websocket.log.enable is true.
        if (session.isOpen()) {
            String token = getToken(session);
            if (!check(session, token)) {
                return;
            }
            HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get(HandshakeRequest.class.getName());
            String ident = getParamterFromQueryStr(request, "identifytype");
            if (Boolean.getBoolean("websocket.log.enable")) {
                log.warn("onWebSocketError! identifytype:" + ident, throwable);
            }
        }
    }

    /**
     * With Partial, one message may arrive as several fragments. Each fragment is passed to the
     * listeners separately, and the last flag is not passed on.
     */
    private static class MsgwatchMessageHandler implements MessageHandler.Partial<String> {
        private Session session;

        private MsgwatchMessageHandler(Session session) {
            this.session = session;
        }

        @Override
        public void onMessage(String message, boolean last) {
            // The token is validated again on every fragment. On failure the session is closed and
            // the fragment is dropped.
            String token = getToken(session);
            if (!check(session, token)) {
                return;
            }
            // fire onMessage
            HandshakeRequest request = (HandshakeRequest) session.getUserProperties().get(HandshakeRequest.class.getName());
            String ident = getParamterFromQueryStr(request, "identifytype");
            String paramListener = getParamterFromQueryStr(request, "listenerType");

            listeners.forEach((k, v) -> {
                try {
                    if (isContain(v.getType(),paramListener)) {
                        v.onMessage(new WebSocketObject() {
                            @Override
                            public String getSessionId() {
                                return token;
                            }

                            @Override
                            public String getIdentifyType() {
                                return ident;
                            }
                        }, message);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            });
        }
    }

}
