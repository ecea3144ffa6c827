/*
 * Recomputes every account's share of every resource from their weights, once at start-up and
 * again whenever accounts are added to or removed from the tenant. Each run reloads each pair's
 * WeightAndPriority through TenantWeightAndPriority and sums the weights per resource. It then
 * writes each account's proportion as its percentage of that sum. Resources come from
 * ResourceConfigManage and accounts from AccountUtils, so a resource or account missing from
 * either gets no recomputed share.
 */
package kd.bos.resource.balancer.quota;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;

public class TenantWeightManage {
	private static Log logger = LogFactory.getLog(TenantWeightManage.class);

	
	public static void init() {
		// The listener is registered before the first computation. An account change arriving
		// during that initial run therefore causes another run, which waits on the lock.
		TenantListenerManager.addTenantListener(new TenantListener() {
		
			@Override
			public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
				
			}
		
			@Override
			public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
				reInitWeight();
			}
		
			@Override
			public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
				reInitWeight();
			}
		}, 1200);
		reInitWeight();
	}
	
	/**
	 * 从配置中获取该账户的权重和资源占比，并做数据校验
	 */
	public static synchronized void reInitWeight() {
		// The method is synchronized so that a listener-triggered run and init() never interleave
		// their two passes over the shared objects.
		List<String> resourceList = ResourceConfigManage.getAllResourceList();
		Map<String, AtomicInteger> totalWeightMap = new HashMap<String, AtomicInteger>(6);
		List<Account> accounts = getAllAccountsOfCurrentEnv();
		for(String resourceName : resourceList) {
			//计算所有账号总权重
			for (Account account : accounts) {
				// The first pass reloads each pair's config, so the weights summed here are
				// current.
				WeightAndPriority tenantQuota = getTenantQuota(resourceName, account.getAccountId(), true);
				AtomicInteger t =totalWeightMap.computeIfAbsent(resourceName, k -> new AtomicInteger(0));
				t.getAndAdd(tenantQuota.getWeight());
			}
		}
		for(String resourceName : resourceList) {
			//计算各账号对于资源的占比
			for (Account account : accounts) {
				WeightAndPriority tenantQuota = getTenantQuota(resourceName,account.getAccountId(), false);
				// A total weight of zero gives every account no share, leaving it its minimum proportion.
				int totalWeight = totalWeightMap.get(resourceName).get();
				// The result is an integer percentage, rounded down. Weights 100, 100 and 200 give
				// a total of 400 and proportions 25, 25 and 50; weights 1 and 2 give 33 and 66.
				// With no accounts the inner loops never run, so the missing total is never read.
				tenantQuota.setProportion(totalWeight == 0 ? 0 : 100 * tenantQuota.getWeight() / totalWeight);
			}
		}
	}

	/**
	 * 获得当前集群的所有账户信息
	 * @return
	 */
	public static List<Account> getAllAccountsOfCurrentEnv() {
		try {
			// On KDException the error is logged and an empty list is returned, so reInitWeight
			// then changes nothing.
			return AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (KDException kdException) {
			logger.error("can not got accounts ", kdException);
		}
		return Collections.emptyList();
	}
	
	private static WeightAndPriority getTenantQuota(String accountId) {
		return TenantWeightAndPriority.getQuota(accountId);
	}
	
	private static WeightAndPriority getTenantQuota(String resourceName, String accountId, boolean reload) {
		return TenantWeightAndPriority.getQuota(resourceName, accountId, reload);
	}
}
