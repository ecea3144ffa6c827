/*
 * Decides per tenant, from system properties, whether sessions are account-specific.
 */
package kd.bos.session;

/**
 * 会话相关的配置
 */
public class SessionKeys {

	/** 会话是否按账号区分（账号cookie）；可按租户配置 "租户ID_session.accountSession" */
	public static final String ACCOUNT_SESSION = "session.accountSession";

	private SessionKeys() {
	}

	public static boolean isAccountSession(String tenantId) {
		// The tenant-prefixed property wins over the global one. Example: for tenant t1, with
		// t1_session.accountSession=false and session.accountSession=true, the result is false.
		// With neither property set, the result is false.
		String value = System.getProperty(tenantId + "_" + ACCOUNT_SESSION);
		if (value == null) {
			value = System.getProperty(ACCOUNT_SESSION);
		}
		return Boolean.parseBoolean(value);
	}
}
