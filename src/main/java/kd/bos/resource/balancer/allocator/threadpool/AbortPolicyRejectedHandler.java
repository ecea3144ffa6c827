/*
 * Handles tasks the resource-isolation pool cannot take. For this package's own pool and task
 * types it records a rejection for the task's dimension, gives back any usage slot the task held,
 * reports a reject event and throws KDException. Any other task or pool gets a plain
 * RejectedExecutionException.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.monitor.EventReporter;

public class AbortPolicyRejectedHandler implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
        if (runnable instanceof KDThreadPoolExecutor.WRunnable && pool instanceof KDThreadPoolExecutor) {

            KDThreadPoolExecutor executor = (KDThreadPoolExecutor) pool;

            // Throwing a plain RejectedExecutionException here, without counting anything, lets
            // the executor's retry loop in _execute catch it, park and resubmit while a worker is
            // pending.
            if(executor.getWorkQueue()!=null && executor.getWorkQueue().isPrepareAddWorker()){
                //空闲线程还没被队列取到，可能新建线程，应该继续等待
                throw new RejectedExecutionException("Task " + runnable +
                        " rejected from " +
                        pool);
            }

            KDThreadPoolExecutor.WRunnable wRunnable = (KDThreadPoolExecutor.WRunnable)runnable;
            DimensionValue dimensionValue = wRunnable.dimensionIsolateValue;
            ResourceBalanceController ctl = executor.getResourceBalanceController();

            // Counted before the slot is released, so the isolator's rejected total covers every
            // rejection that gets past the pending-worker check.
            ctl.getIsolator().incrementRejected(dimensionValue);

            // Gives back the usage slot taken in the executor's callback, so a rejected task does
            // not keep quota held; the flag is cleared so the executor does not give it back again.
            if(wRunnable.hasDeductPermit.compareAndSet(true, false)){
                ctl.getIsolator().decrementUsing(dimensionValue);
            }

            String msg = String.format("The tenant resource isolation thread pool is full! Rejected from executor => %s",ctl.getDimensionMonitorInfo(dimensionValue));

            MultiTenantResourceEvent event = MultiTenantResourceEvent.ThreadPoolRejectEvent.getInstance();
            // The event key joins resource type, resource name, isolate value and event name with
            // no separator, so reports are grouped per pool and dimension.
            String eventKey = ctl.getResourceType() + ctl.getResourceName() + dimensionValue.getIsolateValue() + event.getName();
            EventReporter.report(eventKey,event,msg);

            // Unlike the discard handler, this makes the caller of execute see the failure.
            throw new KDException(ResourceBalanceErrorCode.rejectedException, msg);
        }
        throw new RejectedExecutionException("Task " + runnable.toString() +" rejected from " + pool.toString());
    }
}
