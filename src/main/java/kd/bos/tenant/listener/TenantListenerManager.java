/*
 * The first addTenantListener takes a snapshot of the environment's accounts, keyed by account id,
 * and registers a ConfigurationUtil observer on AccountUtils.ACCOUNTS_KEY. On each change the new
 * accounts are compared with the snapshot and sorted into removed, added and tenant-changed lists,
 * and the snapshot is replaced. Listeners are then told in that order of events. Each event visits
 * listeners by ascending order number, then by registration order. Both entry points synchronize
 * on the class, so a comparison never runs alongside a registration.
 */
package kd.bos.tenant.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * 租户监听管理：观察账号配置项 bos.accounts，账号增加、移除或改换租户时按顺序号从小到大通知监听者
 */
public class TenantListenerManager {

	private static final Log log = LogFactory.getLog(TenantListenerManager.class);
	/**
	 * The TreeMap keeps order numbers sorted in ascending order; listeners with the same number
	 * share one list in registration order.
	 */
	private static final Map<Integer, List<TenantListener>> listeners = new TreeMap<>();
	/**
	 * Null until the first listener registers. onAccountsChanged depends on it being set, which
	 * holds because the observer is registered only after the snapshot exists.
	 */
	private static Map<String, Account> accounts;

	private TenantListenerManager() {
	}

	public static synchronized void addTenantListener(TenantListener listener, int order) {
		if (accounts == null) {
			accounts = currentAccounts();
			ConfigurationUtil.observeChange(AccountUtils.ACCOUNTS_KEY, (key, value) -> onAccountsChanged());
		}
		listeners.computeIfAbsent(order, k -> new ArrayList<>()).add(listener);
	}

	static synchronized void onAccountsChanged() {
		Map<String, Account> now = currentAccounts();
		List<Account> added = new ArrayList<>();
		List<Account> changed = new ArrayList<>();
		for (Account account : now.values()) {
			// Accounts are matched by account id. Example: old {a1→t1, a2→t1} and new {a1→t2,
			// a3→t1} give added [a3], changed [a1] and removed [a2].
			Account old = accounts.get(account.getAccountId());
			if (old == null) {
				added.add(account);
			} else if (!Objects.equals(old.getTenantId(), account.getTenantId())) {
				changed.add(account);
			}
		}
		List<Account> removed = new ArrayList<>(accounts.values());
		removed.removeIf(account -> now.containsKey(account.getAccountId()));
		// The snapshot is replaced before any listener runs, and all notification happens while
		// the class lock is held.
		accounts = now;
		notifyListeners(removed, TenantListener::onTenantAccountsRemoved);
		notifyListeners(added, TenantListener::onTenantAccountsAdded);
		notifyListeners(changed, TenantListener::onTenantChanged);
	}

	private static void notifyListeners(List<Account> changedAccounts, BiConsumer<TenantListener, TenantListenerInfo> event) {
		// Events with no accounts are skipped, so a listener never receives an empty list.
		if (changedAccounts.isEmpty()) {
			return;
		}
		TenantListenerInfo info = new TenantListenerInfo(Collections.unmodifiableList(changedAccounts));
		for (List<TenantListener> sameOrder : listeners.values()) {
			for (TenantListener listener : sameOrder) {
				// A failing listener is logged, and the remaining listeners still receive the
				// event.
				try {
					event.accept(listener, info);
				} catch (Exception e) {
					log.error("tenant listener failed", e);
				}
			}
		}
	}

	private static Map<String, Account> currentAccounts() {
		Map<String, Account> map = new LinkedHashMap<>();
		try {
			for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
				map.put(account.getAccountId(), account);
			}
		} catch (KDException e) {
			// If the accounts cannot be read, the result is an empty map. A comparison then
			// reports every account as removed, and the next successful read reports them all as
			// added.
			log.warn("no accounts: " + e.getMessage());
		}
		return map;
	}
}
