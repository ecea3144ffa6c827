/*
 * Rejection handler that drops the task instead of failing the caller. For this package's own pool
 * and task types it records the rejection, returns any usage slot the task held, reports a reject
 * event and logs a warning. For other tasks or pools it returns without doing anything.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.monitor.EventReporter;

public class DiscardPolicyRejectedHandler implements RejectedExecutionHandler {
    private final Log logger = LogFactory.getLog(DiscardPolicyRejectedHandler.class);
    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
        if (runnable instanceof KDThreadPoolExecutor.WRunnable && pool instanceof KDThreadPoolExecutor) {
            KDThreadPoolExecutor.WRunnable wRunnable = (KDThreadPoolExecutor.WRunnable) runnable;
            KDThreadPoolExecutor executor = (KDThreadPoolExecutor) pool;

            // Still throws while a worker is about to be added, so the executor's retry loop can
            // wait and resubmit rather than drop the task.
            if(executor.getWorkQueue()!=null && executor.getWorkQueue().isPrepareAddWorker()){
                //空闲线程还没被队列取到，可能新建线程，应该继续等待
                throw new RejectedExecutionException("Task " + runnable +
                        " rejected from " +
                        pool);
            }

            DimensionValue dimensionValue = wRunnable.dimensionIsolateValue;
            ResourceBalanceController ctl = executor.getResourceBalanceController();

            ctl.getIsolator().incrementRejected(dimensionValue);

            // Reads the flag without clearing it; the usage counted in the executor's callback is
            // released here because the dropped task never reaches its own release in
            // WRunnable.run.
            if(wRunnable.hasDeductPermit.get()){
                ctl.getIsolator().decrementUsing(dimensionValue);
            }

            String msg = String.format("The tenant resource isolation thread pool is full! Rejected from executor => %s",ctl.getDimensionMonitorInfo(dimensionValue));

            MultiTenantResourceEvent event = MultiTenantResourceEvent.ThreadPoolRejectEvent.getInstance();
            String eventKey = ctl.getResourceType() + ctl.getResourceName() + dimensionValue.getIsolateValue() + event.getName();
            EventReporter.report(eventKey,event,msg);
            logger.warn(msg);
        }
    }
}
