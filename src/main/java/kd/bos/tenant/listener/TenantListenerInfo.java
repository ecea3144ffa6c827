/*
 * Carries the accounts of one change event. TenantListenerManager passes an unmodifiable list, so
 * listeners must not modify it.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * 一次变化涉及的账号
 */
public class TenantListenerInfo {

	private final List<Account> accounts;

	public TenantListenerInfo(List<Account> accounts) {
		this.accounts = accounts;
	}

	public List<Account> getAccounts() {
		return accounts;
	}
}
