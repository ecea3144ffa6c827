/*
 * Callback for account changes, called by TenantListenerManager with the affected accounts.
 * Removals, additions and tenant changes arrive as separate calls.
 */
package kd.bos.tenant.listener;

/**
 * 监听当前环境的租户账号变化
 */
public interface TenantListener {

	/**
	 * 账号所属租户改变
	 */
	void onTenantChanged(TenantListenerInfo tenantListenerInfo);

	void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

	void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);
}
