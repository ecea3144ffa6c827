/*
 * Holds waiting tasks in one LinkedBlockingQueue per isolation value (the tenant account by
 * default), plus a separate queue for tasks that have already deducted their permit. enqueue
 * routes each task by the isolator's current dimension value and enforces that value's maximum
 * queue size, while dequeue drains the permitted queue first and otherwise lets LoadScheduler pick
 * across the per-account queues. totalCount mirrors the combined number of elements in all queues,
 * so size() and isEmpty() need no scan. setIsolator must be called before the first enqueue.
 */
package kd.bos.resource.balancer.allocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.resource.balancer.dimension.Isolator;

/**
 * 多队列 公平粒度: 多租户(默认)
 *
 * @param <E>
 */
public class KMultQueue<E> implements KQueue<E> {

    /**
     * 每个租户 一个队列
     */
    private Map<String, LinkedBlockingQueue<E>> queueContainer = new ConcurrentHashMap<>(2);
    //总共有多少任务 需要自己统计
    private AtomicInteger totalCount = new AtomicInteger(0);

    /**
     * Null until setIsolator runs; enqueue dereferences it and dequeue hands it to the load
     * strategy.
     */
    private Isolator isolator = null;

    /**
     * Tasks that already hold a permit wait here, outside any per-account size limit.
     */
    private LinkedBlockingQueue<E> permitedQueue = new LinkedBlockingQueue<>();

    @Override
    public boolean enqueue(E e) {

        String accountId = isolator.getDimensionIsolateValue().getIsolateValue();
        if (e == null) {
            return false;
        }
        //如果已经扣减过配额 则放通队列
        if (((KDThreadPoolExecutor.WRunnable) e).hasDeductPermit.get()) {
            try {
                // Elements must be KDThreadPoolExecutor.WRunnable, since the permit check casts to
                // it; a permitted task is queued even if its account queue is full.
                permitedQueue.put(e);
                totalCount.incrementAndGet();//外部get为0 可能有遗漏
                return true;
            } catch (InterruptedException interruptedException) {
                throw new KDException(ResourceBalanceErrorCode.enqueueiserror, accountId, interruptedException);
            }
        }
        LinkedBlockingQueue acctQueue = queueContainer.computeIfAbsent(accountId, k -> new LinkedBlockingQueue<>());
        int maxQueueSize = isolator.getMaxQueueSize(isolator.getDimensionIsolateValue());
        // Example: with a max queue size of 10 and 10 tasks already waiting for this account, the
        // task is refused with false rather than blocking on put.
        if (acctQueue.size() >= maxQueueSize)
            return false;
        try {
            acctQueue.put(e);
            totalCount.incrementAndGet();//外部get为0 可能有遗漏
            return true;
        } catch (InterruptedException interruptedException) {
            throw new KDException(ResourceBalanceErrorCode.enqueueiserror, accountId, interruptedException);
        }
    }

    @Override
    public E dequeue() {
        if (totalCount.get() == 0) {
            // 1000*1000*100 ns is 100 ms; returning null tells the consumer to poll again after
            // this pause.
            LockSupport.parkNanos(1000 * 1000 * 100L);//每个消费者100ms自旋一次
            return null;
        }

        //放通 优先消费
        if (!permitedQueue.isEmpty()) {
            // poll can still return null if another consumer took the element after isEmpty, in
            // which case selection falls through to the load strategy.
            E e = permitedQueue.poll();
            if (e != null) {
                totalCount.decrementAndGet();
                return e;
            }
        }

        //由负载策略选择下一个任务

        E e = LoadScheduler.choose(isolator, queueContainer);
        if (e != null) {
            totalCount.decrementAndGet();
        } else {
            // The strategy found nothing to run, so the consumer pauses 100 ms as in the empty
            // case.
            LockSupport.parkNanos(1000 * 1000 * 100L);//每个消费者100ms自旋一次
        }
        return e;
    }


    @Override
    public int size() {
        return totalCount.get();
    }

    @Override
    public int size(String isolateKey) {
        LinkedBlockingQueue<E> lbq = queueContainer.get(isolateKey);
        if (lbq != null) {
            return lbq.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isEmpty() {
        return totalCount.get() == 0;
    }

    @Override
    public boolean remove(Object o) {

        //如果除去任务 也需要将总数-1
        AtomicBoolean removed=new AtomicBoolean(false);
        // Only the per-account queues are scanned; a task sitting in permitedQueue is not removed
        // by this method.
        queueContainer.forEach((k,v)->{
            boolean isRemoved = v.remove(o);
            if (isRemoved) {
                totalCount.decrementAndGet();
            }
            // Accumulates across entries so the result is true if any account queue held the
            // element.
            removed.set(removed.get()||isRemoved);
        });
        return removed.get();
    }

    @Override
    public void setIsolator(Isolator isolator) {
        this.isolator = isolator;
    }

    @Override
    public Isolator getIsolator() {
        return isolator;
    }


}
