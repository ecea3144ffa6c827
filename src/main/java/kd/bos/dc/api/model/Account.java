/*
 * Serializable, immutable account record: an account id plus a tenant id and a yzjOrgNo. Either of
 * those two is null when its part is missing from bos.accounts.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;

/**
 * 数据中心账号
 */
public class Account implements Serializable {

	private static final long serialVersionUID = 8161254632815829047L;

	private final String accountId;
	private final String tenantId;
	private final String yzjOrgNo;

	public Account(String accountId, String tenantId, String yzjOrgNo) {
		this.accountId = accountId;
		this.tenantId = tenantId;
		this.yzjOrgNo = yzjOrgNo;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getYzjOrgNo() {
		return yzjOrgNo;
	}
}
