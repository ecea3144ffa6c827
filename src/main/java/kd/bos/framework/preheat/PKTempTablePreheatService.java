/*
 * At startup, creates and immediately closes a long-key, a string-key and a big-string-key
 * PKTempTable on the route of each account in the current environment. A failure for one account
 * is logged and the loop moves on to the next account. If the account list can't be read, nothing
 * is preheated. stop() does nothing.
 */
package kd.bos.framework.preheat;

import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 临时表预热.
 */

public class PKTempTablePreheatService implements Service {
	private static Log log = LogFactory.getLog(PKTempTablePreheatService.class);

	@Override
	public String getName() {
		return PKTempTablePreheatService.class.getSimpleName();
	}

	@Override
	public void start()  {
		for (Account account : getAllAccountsOfCurrentEnv()) {
			try {
				preheatPKTempTable(account.getAccountId());
			} catch (Exception e) {
				log.warn("preheat PKTempTable of account " + account.getAccountId() + " failed", e);
			}
		}
	}

	private void preheatPKTempTable(String routeKey) throws Exception {
		// The account id serves as the database route key.
		DBRoute dbRoute = DBRoute.of(routeKey);
		// 创建后立即关闭，仅用于预热各类临时表
		try (PKTempTable t = PKTempTable.createPKLong(dbRoute)) {

		}
		try (PKTempTable t = PKTempTable.createPKString(dbRoute)) {

		}
		try (PKTempTable t = PKTempTable.createPKBigString(dbRoute)) {

		}
	}

	private List<Account> getAllAccountsOfCurrentEnv() {
		try {
			// Any exception, for example in an environment with no tenant, yields an empty list,
			// so start() does nothing.
			return AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (Exception ignored) {
			log.warn("Current env don't have tenant");
			return Collections.emptyList();
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		// This always reports itself as started, also before start() and after stop().
		return true;
	}

}
