/*
 * Thread pool that runs tasks under per-tenant resource isolation. execute wraps each task in
 * ContextRunnable and WRunnable and hands a callback to the ResourceBalanceController, which
 * decides when to invoke it; the callback counts one unit of usage for the dimension, sets
 * hasDeductPermit and passes the task to the base pool. Base-pool rejections are retried briefly
 * while the work queue reports a worker about to be added; otherwise the rejected handler runs.
 * WRunnable releases the unit when it finishes, and the handlers and _execute's error path release
 * it when the task will not run.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.resource.balancer.allocator.Callback;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;
import kd.bos.resource.balancer.quota.ResourceConfigManage;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 线程池拒绝后，会调用 RejectedExecutionHandler.rejectedExecution(Runnable r,ThreadPoolExecutor executor);
 * 但这个地方无法区分是线程起不来，还是队列满了。
 * 线程起不来的地方，应该需要继续等待。队列满了，应该直接拒绝。
 *
 */
public class KDThreadPoolExecutor extends ThreadPoolExecutor implements ResourceMonitor{
    /**
     * The same object as the base pool's queue, held with its own type so its prepare-add-worker
     * flag can be read and reset.
     */
    private QueueForThreadPool<Runnable> workQueue;
    private int maxPoolSize;
    private AtomicInteger totalRunningThreadCount = new AtomicInteger(0);
    private final ResourceBalanceController ctl;
    String poolName;

    public KDThreadPoolExecutor(String poolName,int corePoolSize, int maximumPoolSize){
        this(poolName,corePoolSize,maximumPoolSize,null);
    }

    public ResourceBalanceController getResourceBalanceController(){
        return ctl;
    }

    /**
     * A null isolateType uses the controller's default isolation; otherwise the controller is
     * looked up for that isolate type.
     */
    public KDThreadPoolExecutor(String poolName,int corePoolSize, int maximumPoolSize, String isolateType){
        super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS
                , new QueueForThreadPool<>()
                , new ThreadFactory() {
                    private AtomicInteger atomicInteger = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named from the configured thread name for the pool plus a
                        // per-pool counter, as in prefix-1, prefix-2.
                        return new Thread(r,ResourceConfigManage.getThreadName(poolName) + "-" + atomicInteger.incrementAndGet());
                    }
                }
                , new AbortPolicyRejectedHandler());
        this.poolName = poolName;
        workQueue = (QueueForThreadPool<Runnable>)super.getQueue();
        if(isolateType==null){
            ctl = ResourceBalanceController.getController("threadpool",poolName);
        }else{
            ctl = ResourceBalanceController.getControllerWithIsolateType("threadpool",poolName,isolateType);
        }

        ctl.initMaxResource(maximumPoolSize);
        setWorkQueue(workQueue);
        maxPoolSize = maximumPoolSize;
    }

    private void setWorkQueue(QueueForThreadPool<Runnable> q){
        workQueue.setMonitor(this);
        ctl.setQueue(q);
    }


    @Override
    public void execute(Runnable command) {
        Isolator isolator = ctl.getIsolator();
        ContextRunnable runnableWrap = new ContextRunnable(command, RequestContext.get(), OperationContext.get());
        // The submitting thread's dimension value is stored in the task and later used by run and
        // by the reject handlers.
        WRunnable runnable = new WRunnable(runnableWrap, isolator.getDimensionIsolateValue());
        runnable.bind(RequestContext.get());
        boolean success = ctl.submit(new Callback<Runnable>() {
            @Override
            public void call() {
                // Usage is counted before the hand-off, and the flag tells WRunnable.run not to
                // count it a second time.
                isolator.incrementUsing(isolator.getDimensionIsolateValue());
                runnable.hasDeductPermit.set(true);
                _execute(runnable);
            }

            @Override
            public Runnable getForQueue() {
                return runnable;
            }

            @Override
            public Runnable getOriginal() {
                //从队列中被取出后，被线程执行，此时应该设置托管状态。
                return runnableWrap.setManaged(true);
            }
        });
        // When the controller refuses the task, the queue flag is cleared first so the handler
        // rejects for real instead of throwing the retry signal.
        if(!success){
            workQueue.resetPrepareAddWorker();
            super.getRejectedExecutionHandler().rejectedExecution(runnable,this);
        }
    }

    private void _execute(WRunnable runnable){
        try {
            super.execute(runnable);
        }catch (RejectedExecutionException e){
            RetryInfo info = retryInfo.get();
            if(info==null){
                info = new RetryInfo(runnable, this);
                retryInfo.set(info);
            }
            if(isDifferentRetryTask(info, runnable, this)){
                info = new RetryInfo(runnable, this);
                retryInfo.set(info);
            }
            info.incrementRejectTimes();
            // rejectTimes is incremented before the check, so a task is retried at most 99 times,
            // parking about 1 ms each (about 99 ms in all) through recursion up to 99 calls deep.
            if(workQueue.isPrepareAddWorker() && info.getRejectTimes()<100){
                //空闲线程还没被队列取到，可能新建线程，应该继续等待
                LockSupport.parkNanos(1000000L);
                _execute(runnable);
            }else{
                // Past the limit, or once no worker is pending, the flag is cleared so the handler
                // counts, reports and rejects.
                workQueue.resetPrepareAddWorker();
                super.getRejectedExecutionHandler().rejectedExecution(runnable,this);
            }
        }catch (Throwable t){
            // Any other failure releases the counted usage before rethrowing, since the task will
            // not run to release it.
            if(runnable.hasDeductPermit.get()){
                Isolator isolator = ctl.getIsolator();
                isolator.decrementUsing(isolator.getDimensionIsolateValue());
            }
            throw t;
        }
    }

    private boolean isDifferentRetryTask(RetryInfo retryInfo,WRunnable runnable, KDThreadPoolExecutor pool){
        return retryInfo.runnable != runnable || retryInfo.pool != pool;
    }

    /**
     * Retry state is kept per thread and replaced whenever a different task or pool is retried, so
     * counts never carry over between tasks.
     */
    private static ThreadLocal<RetryInfo> retryInfo = new ThreadLocal<>();
    private static class RetryInfo{
        private int rejectTimes = 0;
        private WRunnable runnable;
        private KDThreadPoolExecutor pool;

        RetryInfo(WRunnable runnable, KDThreadPoolExecutor pool) {
            this.runnable = runnable;
            this.pool = pool;
        }

        public int getRejectTimes() {
            return rejectTimes;
        }

        public void incrementRejectTimes() {
            this.rejectTimes ++;
        }
    }

    public QueueForThreadPool<Runnable> getWorkQueue(){
        return workQueue;
    }

    @Override
    public int getPoolCount() {
        return getPoolSize();
    }

    @Override
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    @Override
    public int getRunningCount() {
        return totalRunningThreadCount.get();
    }

    /**
     * Outer task wrapper that tracks quota usage; hasDeductPermit is true when the controller's
     * callback has already counted usage for it.
     */
    public class WRunnable implements Runnable{
        RequestContext rc;
        Runnable r;
        DimensionValue dimensionIsolateValue;
        public AtomicBoolean hasDeductPermit = new AtomicBoolean(false);

        WRunnable(Runnable r, DimensionValue dimensionIsolateValue){
            this.r = r;
            this.dimensionIsolateValue = dimensionIsolateValue;
        }

        public void bind(RequestContext rc){
            this.rc = rc;
        }

        @Override
        public void run() {
            try {
                ThreadLifeCycleManager.start();
                if(!hasDeductPermit.get()){
                    //不是排队的
                    ctl.getIsolator().incrementUsing(dimensionIsolateValue);
                }

                totalRunningThreadCount.incrementAndGet();
                ctl.getRecycleManage().mark(Thread.currentThread(),rc);
                r.run();
            }finally {
                // Released in finally whether the unit was counted here or by the callback, so
                // each run gives back exactly one unit.
                ctl.getIsolator().decrementUsing(dimensionIsolateValue);
                totalRunningThreadCount.decrementAndGet();
                ctl.getRecycleManage().clearMark(Thread.currentThread());

                ThreadLifeCycleManager.end();
            }
        }
    }

}
