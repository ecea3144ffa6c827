/*
 * Keeps one shared overflow pool per resource key and runs tasks on it. Each pool has no core
 * threads and a direct hand-off queue, so a task runs only if a thread is idle or a new one can
 * start under the configured maximum; otherwise submit reports a reject event and returns false.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.quota.ResourceConfigManage;

/**
 * 溢出线程池 当线程池队列溢出时，将任务提交至该溢出线程池
 *
 * 所有租户共用一个溢出线程池，溢出线程池设计为0核心线程，最大线程数可在配置文件进行配置
 *
 */
public class OverflowThreadPoolExecutor {

    /**
     * Keyed by plain concatenation: type 'threadpool' and name 'web' give 'threadpoolweb'.
     * computeIfAbsent on the concurrent map creates each pool once, even under concurrent calls.
     */
    private static Map<String, OverflowThreadPoolExecutor> overflowPools = new ConcurrentHashMap<>(2);
    private static final String POOL_NAME_SUFFIX = "OverflowThreadPool";

    private ThreadPoolExecutor executor;
    private String resourceType;
    private String resourceName;


    public static OverflowThreadPoolExecutor getOverflowPool(String resourceType, String resourceName) {
        return overflowPools.computeIfAbsent(resourceType + resourceName, key -> new OverflowThreadPoolExecutor(resourceType, resourceName));
    }


    /**
     * The isolate type is appended to the key, so each isolate type gets its own pool.
     */
    public static OverflowThreadPoolExecutor getOverflowPool(String resourceType, String resourceName, String isolateType) {
        return overflowPools.computeIfAbsent(resourceType + resourceName + isolateType,
                key -> new OverflowThreadPoolExecutor(resourceType, resourceName, isolateType));
    }

    private OverflowThreadPoolExecutor(String resourceType, String resourceName) {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        initExecutor();
    }

    private OverflowThreadPoolExecutor(String resourceType, String resourceName, String isolateType) {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        initExecutor();
    }

    private String getPoolName() {
        // Thread names use the configured thread name for the resource followed by
        // -OverflowThreadPool and a counter.
        return ResourceConfigManage.getThreadName(resourceName) + "-" + POOL_NAME_SUFFIX;
    }

    private void initExecutor() {
        // Idle threads exit after 60 seconds, and with zero core threads the pool can shrink to
        // none.
        executor = new ThreadPoolExecutor(0, Configs.getOverflowPoolMaxThread(),
                60, TimeUnit.SECONDS,
                new SynchronousQueue(),
                new ThreadFactory() {
                    private AtomicInteger atomicInteger = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, getPoolName() + "-" + atomicInteger.incrementAndGet());
                    }
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Only RejectedExecutionException is turned into false; any other exception from execute
     * propagates to the caller.
     */
    public boolean submit(Runnable r) {
        try{
            executor.execute(r);
            return true;
        }catch (RejectedExecutionException ex){
            String msg = String.format("The tenant resource overflow thread pool is full! Rejected from executor => %s", getPoolName());
            EventDataReporter.report(MultiTenantResourceEvent.ThreadPoolRejectEvent.getInstance(), msg);
            return false;
        }
    }
}
