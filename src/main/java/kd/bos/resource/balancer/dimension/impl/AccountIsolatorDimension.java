/*
 * Isolates by tenant account, taking the key from a ThreadTruck override, then the request
 * context's account, then a fixed virtual tenant when neither exists; quotas come from tenant
 * weights.
 */
package kd.bos.resource.balancer.dimension.impl;

import kd.bos.context.RequestContext;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.quota.TenantWeightAndPriority;
import kd.bos.resource.balancer.quota.WeightAndPriority;
import kd.bos.thread.ThreadTruck;

public class AccountIsolatorDimension extends AbstractIsolatorDimension {

	/**
	 * Does nothing, so setting a key through Isolator has no effect for this dimension.
	 */
	@Override
	public void setIsolatorKey(String isolatorKey) {
	}
	
	@Override
	public String getIsolatorKey() {
		Object o = ThreadTruck.get("request_isolatorAccountId");
		if(o != null) {
			return (String) o;
		}
		RequestContext rc = RequestContext.get();
		if (rc == null || rc.getAccountId() == null) {
			return Configs.FIXED_VIRTUAL_TENANT_ACCOUNT;
		}
		return rc.getAccountId();
	}

	@Override
	protected WeightAndPriority getWeighAndPriority(String resourceName, String isolationKey) {
		return TenantWeightAndPriority.getQuota(resourceName, isolationKey);
	}
}
