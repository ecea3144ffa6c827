/*
 * Parses the bos.accounts system property again on each call and looks up accounts in it; an unset
 * or blank property throws accountNotFound.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 当前环境的账号，来自配置项 bos.accounts：
 * 逗号分隔的 accountId[:tenantId[:yzjOrgNo]]，例如 "1001:kingtest:org1,1002:kingtest"。
 */
public class AccountUtils {

	public static final String ACCOUNTS_KEY = "bos.accounts";

	private AccountUtils() {
	}

	public static List<Account> getAllAccountsOfCurrentEnv() {
		String setting = System.getProperty(ACCOUNTS_KEY, "").trim();
		if (setting.isEmpty()) {
			throw new KDException(BosErrorCode.accountNotFound, ACCOUNTS_KEY + " is not set");
		}
		List<Account> accounts = new ArrayList<>();
		for (String entry : setting.split(",")) {
			// Parts beyond three are ignored, and single parts are not trimmed. "1001:kingtest"
			// gives tenant "kingtest" and a null yzjOrgNo, and the blank entry in "1001,,1002" is
			// skipped.
			String[] parts = entry.trim().split(":");
			if (parts[0].isEmpty()) {
				continue;
			}
			accounts.add(new Account(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null));
		}
		return accounts;
	}

	/**
	 * 按账号ID取账号；账号带租户时租户也须一致
	 */
	public static Account getCorrectAccount(String accountId, String tenantId) {
		for (Account account : getAllAccountsOfCurrentEnv()) {
			if (account.getAccountId().equals(accountId)
					&& (account.getTenantId() == null || account.getTenantId().equals(tenantId))) {
				return account;
			}
		}
		throw new KDException(BosErrorCode.accountNotFound, "accountId=" + accountId + ", tenantId=" + tenantId);
	}
}
