/*
 * Admission control for one resource, deciding for each submitted Callback whether the task runs
 * now, goes to an overflow pool or waits in the work queue. Controllers are cached in a static map
 * and each owns the Isolator that tracks in-use counts and quotas per isolation value, plus the
 * overflow pool and recycle manager for that resource. submit reads the isolator's current
 * dimension value, so the caller's isolation context must be in place first, and setQueue must run
 * before any task can be queued. The static monitor methods walk every cached controller and
 * report usage, quota and queue length per isolation key.
 */
package kd.bos.resource.balancer.allocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.threadpool.OverflowThreadPoolExecutor;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;
import kd.bos.resource.balancer.monitor.EventReporter;
import kd.bos.resource.balancer.monitor.ResourceRecycleManage;
import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;

/**
 * 该类目前不是单例
 * 按 资源类型+资源名(+隔离类型) 缓存各自的控制器
 */

public class ResourceBalanceController<E> {

    /**
     * Keys are plain concatenations without separators, e.g. type "web" and name "pool" give
     * "webpool"; both factory methods share this map.
     */
    private static Map<String, ResourceBalanceController> controllers = new ConcurrentHashMap<>(2);
    private KQueue<E> workQueue;
    private final Isolator isolator;
    private final OverflowThreadPoolExecutor overflowPool;
    private final ResourceRecycleManage recycleManage;
    private String resourceType;
    private String resourceName;

    public static ResourceBalanceController getController(String resourceType, String resourceName) {
        // computeIfAbsent builds at most one controller per key; later calls get the cached
        // instance.
        return controllers.computeIfAbsent(resourceType + resourceName, k -> new ResourceBalanceController(resourceType, resourceName));
    }

    public static ResourceBalanceController getControllerWithIsolateType(String resourceType, String resourceName,String isolateType) {
        // The isolate type is part of the key, so the same type and name with different isolate
        // types yield separate controllers.
        return controllers.computeIfAbsent(resourceType + resourceName+isolateType, k -> new ResourceBalanceController(resourceType, resourceName,isolateType));
    }

    private ResourceBalanceController(String resourceType, String resourceName) {

        this.resourceType = resourceType;
        this.resourceName = resourceName;
        // The isolator, overflow pool and recycle manager are all obtained by resource type and
        // name, so one controller's figures describe a single resource.
        isolator = Isolator.getIsolator(resourceType, resourceName);
        overflowPool = OverflowThreadPoolExecutor.getOverflowPool(resourceType, resourceName);
        recycleManage = ResourceRecycleManage.getResourceRecycleManage(resourceType,resourceName);
    }

    private ResourceBalanceController(String resourceType, String resourceName,String isolateType) {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.isolator = Isolator.getIsolator(resourceType, resourceName);
        // The isolate type is applied to the isolator right after lookup, before this controller
        // uses it.
        this.isolator.withIsolatorDimension(isolateType);
        // Unlike the two-argument constructor, the overflow pool here is also looked up by isolate
        // type.
        this.overflowPool = OverflowThreadPoolExecutor.getOverflowPool(resourceType, resourceName,isolateType);
        this.recycleManage = ResourceRecycleManage.getResourceRecycleManage(resourceType,resourceName);
    }

    public Isolator getIsolator() {
        return isolator;
    }

    public ResourceRecycleManage getRecycleManage() {
        return recycleManage;
    }

    /**
     * Also gives the queue this controller's isolator, which KMultQueue needs before its first
     * enqueue.
     */
    public void setQueue(KQueue<E> q) {
        workQueue = q;
        q.setIsolator(isolator);
    }

    public void setIsolatorDimensionKey(String isolatorKey)
    {
        isolator.setIsolatorDimensionKey(isolatorKey);
    }

    /**
     * Returns true when the task went to the overflow pool or ran through call(); otherwise it
     * returns what workQueue.enqueue returns, where false means the task was refused. Steps run in
     * a fixed order: overflow check, resource recycling, quota check, then queueing.
     */
    public boolean submit(Callback<E> c) {

        /**
         * 任务提交到 overflow 线程池时机
         * 1、线程总容量耗尽
         * 2、当前隔离维度配额使用率低于阈值
         */
        if (isOverflow() && overflowPool.submit((Runnable) c.getOriginal())) {
            // Reached only when the overflow pool accepted the task; if the pool refuses, submit
            // falls through to the quota path.
            StringBuilder builder = new StringBuilder("ResourceBalanceController ");
            builder.append(resourceType).append(":").append(resourceName);
            builder.append("is overflow.The final task was submitted by tenant account ").append
                    (isolator.getDimensionIsolateValue().getIsolateValue());
            MultiTenantResourceEvent event = MultiTenantResourceEvent.OverflowEvent.getInstance();
            // The key joins resource type, name, isolation value and event name, so reports are
            // kept apart per tenant and event kind.
            String eventKey = resourceType +resourceName+ isolator.getDimensionIsolateValue().getIsolateValue() + event.getName();
            EventReporter.report(eventKey, event, builder.toString());

            return true;
        }

        //触发资源回收
        if (isolator.getResourceCap().left() <= 0) {
            // Timed-out threads are released only when the total capacity has nothing left, and
            // before the quota check below.
            recycleManage.releaseTimeoutThread();
        }

        if (isolator.hasQuota()) {
            // Quota granted: call() runs the task's own execution path and the queue is bypassed.
            c.call();
            return true;
        }

        //无配额时 按条件上报事件
        if (isTouchOverBorrowEvent()) {
            StringBuilder builder = new StringBuilder("ResourceBalanceController ");
            builder.append(resourceType).append(":").append(resourceName).append("\n");
            builder.append("The tenant account of ").append(isolator.getDimensionIsolateValue().getIsolateValue());
            builder.append(" has no resource quota.");
            builder.append(":\r\n").append(getDimensionMonitorInfo(isolator.getDimensionIsolateValue()));
            MultiTenantResourceEvent event = MultiTenantResourceEvent.OverBorrowEvent.getInstance();
            String eventKey = resourceType +resourceName+ isolator.getDimensionIsolateValue().getIsolateValue() + event.getName();
            EventReporter.report(eventKey, event, builder.toString());
        }
        // getForQueue supplies the element placed in the queue, while the overflow path above
        // submits getOriginal instead.
        return workQueue.enqueue(c.getForQueue());
    }

    /**
     * 线程总容量耗尽 且 当前隔离维度使用率低于阈值 时可提交至 溢出线程池
     */
    private boolean isOverflow() {
        // Example: 3 in use against a quota of 10 gives 3*100/10 = 30 percent; with no total
        // capacity left and a threshold of 50, the task may overflow. Integer division truncates,
        // so 59 in use against 100 counts as 59.
        DimensionValue dimensionIsolateValue = isolator.getDimensionIsolateValue();
        long using = isolator.inUsingForCurIsolation(dimensionIsolateValue);
        long quota = isolator.getQuota(dimensionIsolateValue);
        //当前使用率
        long utilizationRate = using * 100 / quota;
        //当前隔离维度配额 使用率低于阈值 且 线程总容量耗尽
        if (isolator.getResourceCap().left() <= 0 && utilizationRate < Configs.getOverflowPoolThreshold())
            return true;
        return false;
    }

    /**
     * 判断是否触发事件
     * 线程总数低于阈值时 仅当排队数达到最大队列数的一半才触发
     */
    private boolean isTouchOverBorrowEvent() {
        // Example: with a max queue size of 100 and a total thread cap below the configured
        // threshold, the event fires only once 50 or more tasks of this isolation value are
        // queued; at or above the threshold it fires on every quota miss.
        int maxQueued = isolator.getMaxQueueSize(isolator.getDimensionIsolateValue());
        // Reads through getWorkQueue, so setQueue must already have been called.
        int inQueued = getWorkQueue().size(isolator.getDimensionIsolateValue().getIsolateValue());
        long maxThread = isolator.getResourceCap().getMax();
        boolean isTouch = true;
        if (maxThread < Configs.getOverBorrowEventThreadThreshold()) {
            isTouch = inQueued >= maxQueued / 2;
        }
        return isTouch;
    }

    /**
     * Sets the maximum of the isolator's resource cap, the total that submit, isOverflow and the
     * monitor output compare against.
     */
    public void initMaxResource(int maximumSize) {
        isolator.getResourceCap().initMax(maximumSize);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public KQueue<E> getWorkQueue() {
        return workQueue;
    }


    /**
     * Produces one text block per cached controller: each isolation key with using, quota, queued
     * and max queue, followed by the resource cap total and in-use count.
     */
    public static String getMonitorInfo() {

        StringBuilder sb = new StringBuilder();
        controllers.forEach((k, resourceBalanceController) -> {

            sb.append("\r\n").append(k).append(":");

            Isolator isolator = resourceBalanceController.getIsolator();

            // Only keys the isolator already knows are listed, so an isolation value never seen by
            // the isolator does not appear.
            Set<String> keys = isolator.getIsolationKeys();
            for (String key : keys) {
                sb.append(" ").append(isolator.getIsolatorDimensionType()).append(" ").append(key);
                sb.append("[");
                DimensionValue dimensionIsolateValue = isolator.getDimensionIsolateValue(key);

                sb.append("using:").append(isolator.inUsingForCurIsolation(dimensionIsolateValue));

                sb.append(",quota:").append(isolator.getQuota(dimensionIsolateValue));

                //waiting
                sb.append(",queued:").append(resourceBalanceController.getWorkQueue().size(key));

                //queue max size
                sb.append(",max queue:").append(isolator.getMaxQueueSize(dimensionIsolateValue));

                sb.append("]");
            }
            // The cap line is appended once per controller, after all of its keys.
            sb.append("\r\nresourceCap:").append("[total:").append(isolator.getResourceCap().getMax()).append(",using:")
                    .append(isolator.getResourceCap().inUsing()).append("]");
        });
        return sb.toString();
    }


    /**
     * Same figures as getMonitorInfo but for one dimension value of this controller; submit embeds
     * this text in the over-borrow event.
     */
    public String getDimensionMonitorInfo(DimensionValue dimensionValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("resourceType:").append(resourceType);
        sb.append("\r\nresourceName:").append(resourceName);
        sb.append("\r\ndimensionType:").append(isolator.getIsolatorDimensionType());
        sb.append("\r\naccountId:").append(dimensionValue.getIsolateValue()).append("[");
        sb.append("using:").append(isolator.inUsingForCurIsolation(dimensionValue));
        sb.append(",quota:").append(isolator.getQuota(dimensionValue));
        //waiting
        sb.append(",inQueue:").append(getWorkQueue().size(dimensionValue.getIsolateValue()));
        //queue max size
        sb.append(",maxQueueSize:").append(isolator.getMaxQueueSize(dimensionValue));
        sb.append("]");
        sb.append("\r\nresourceCap:").append("[total:").append(isolator.getResourceCap().getMax()).append(",using:")
                .append(isolator.getResourceCap().inUsing()).append("]");
        return sb.toString();

    }

    /**
     * Returns one MonitorMetricInfo per isolation key across all cached controllers, labelled by
     * resource name and isolation value, with the rejected count taken from the isolator; 32 is
     * only the initial list capacity.
     */
    public static List<MonitorMetricInfo> getMonitorMetricInfo() {
        List<MonitorMetricInfo> infoList = new ArrayList<>(32);
        controllers.forEach((k, resourceBalanceController) -> {

            Isolator isolator = resourceBalanceController.getIsolator();
            String resourceName = resourceBalanceController.getResourceName();
            Set<String> keys = isolator.getIsolationKeys();
            for (String key : keys) {
                DimensionValue dimensionIsolateValue = isolator.getDimensionIsolateValue(key);
                MonitorMetricInfo info = new MonitorMetricInfo(resourceName, dimensionIsolateValue.getIsolateValue());
                info.setMaxThread(isolator.getResourceCap().getMax());
                info.setQuota(isolator.getQuota(dimensionIsolateValue));
                info.setMaxQueueSize(isolator.getMaxQueueSize(dimensionIsolateValue));
                info.setActive(isolator.inUsingForCurIsolation(dimensionIsolateValue));
                info.setWaiting(resourceBalanceController.getWorkQueue().size(key));
                info.setRejected(isolator.getRejectedCount(dimensionIsolateValue));
                infoList.add(info);
            }
        });
        return infoList;
    }
}
