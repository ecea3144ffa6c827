/*
 * A lifecycle Service whose start initializes the caps, tenant weights and tenant monitoring in
 * that order, and which reports itself started only when all three succeed.
 */
package kd.bos.resource.balancer;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.cap.ResourceCapMananger;
import kd.bos.resource.balancer.monitor.TenantMonitorAndAlarm;
import kd.bos.resource.balancer.quota.TenantWeightManage;

public class ResourceBalanceControlService implements Service{

	private static final Log log = LogFactory.getLog(ResourceBalanceControlService.class);
	private boolean started = false;
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void start() {
		
		try {
			// If one step throws, the later steps are skipped, the error is logged, and started
			// stays false. The exception is not passed on to the caller.
			ResourceCapMananger.init();
			TenantWeightManage.init();
			TenantMonitorAndAlarm.init();
			started = true;
		}catch(Exception e) {
			log.error(e);
		}
	}

	
	private void testThread() {
	}

	
	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		return started;
	}
	
	
}
