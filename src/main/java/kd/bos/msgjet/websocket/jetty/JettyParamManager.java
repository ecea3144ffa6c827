/*
 * Reads the authentication token and other values from a WebSocket upgrade request's query string
 * and cookies. The tenantsessionkey parameter names a cookie that holds the token; otherwise the
 * token query parameter is used.
 */
package kd.bos.msgjet.websocket.jetty;

import java.net.HttpCookie;
import java.util.List;

import org.eclipse.jetty.websocket.api.CloseStatus;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;

public class JettyParamManager {
	public static final String TENANTSESSIONKEY = "tenantsessionkey";
	
	/**
	 * 根据对应客户端的toke，加上当前客户端是否存在tenantsession，来确定当前的token
	 * 
	 * @param session
	 * @return
	 */
	protected static String getToken(Session session) {
		UpgradeRequest request = session.getUpgradeRequest();
		// Example: with ?tenantsessionkey=abc, the cookie named abc supplies the token, falling
		// back to the token parameter. If both are missing, the session is closed with 4001 and
		// null is returned. Without tenantsessionkey, a missing token just returns null without
		// closing the session.
		String tenantKey = JettyParamManager.getParamterFromQueryStr(request, JettyParamManager.TENANTSESSIONKEY);
		String token = null;
		if (tenantKey != null) {
			String wstk = JettyParamManager.getFromCookie(request, tenantKey);
			if (wstk != null)
				token = wstk;
			else {
				token = JettyParamManager.getParamterFromQueryStr(request, "token");
				if (token == null) {
					session.close(new CloseStatus(4001, "Not Authed cannt got tenant session "));
					return null;
				}
			}
		} else
			token = JettyParamManager.getParamterFromQueryStr(request, "token");
		return token;
	}

	/**
	 * 从Query中获取参数
	 * 
	 * @param upgradeRequest
	 * @param key
	 * @return
	 */
	static String getParamterFromQueryStr(UpgradeRequest upgradeRequest, String key) {
		// Only the first value of a repeated parameter is returned; for example, ?token=a&token=b
		// gives "a". A missing key gives null.
		List<String> tokenLs = upgradeRequest.getParameterMap().get(key);
		if (tokenLs != null)
			return tokenLs.get(0);
		return null;
	}

	/**
	 * 从cookie中获取参数，不包含 wstkid时返回null
	 * 
	 * @param req
	 * @param wstkid
	 * @return
	 */
	static String getFromCookie(final UpgradeRequest req, final String wstkid) {
		if (wstkid == null)
			return null;
		final List<HttpCookie> cookies = req.getCookies();
		if (cookies != null && cookies.size() > 0) {
			// The first cookie whose name matches exactly, case-sensitive, wins.
			for (final HttpCookie cookie : cookies) {
				if (cookie.getName().equals(wstkid)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

}
