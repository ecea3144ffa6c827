/*
 * Creates a request context through RequestContext.create and fills in only its global session id.
 */
package kd.bos.context;

/**
 * 创建请求上下文
 */
public class RequestContextCreator {

	private RequestContextCreator() {
	}

	/**
	 * 创建只带会话ID的上下文，并设为当前线程的上下文
	 */
	public static RequestContext createOnlySession(String sessionId) {
		RequestContext rc = RequestContext.create();
		rc.setGlobalSessionId(sessionId);
		return rc;
	}
}
