package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.TimeUnit;

import kd.bos.resource.balancer.allocator.KMultQueue;
import kd.bos.resource.balancer.allocator.KQueue;
import kd.bos.resource.balancer.dimension.Isolator;

/**
 * Per-isolation-key queue for a thread pool; it reports "full" to the pool while the pool can
 * still add workers, so new threads start before tasks are queued.
 */
public class QueueForThreadPool<E> extends AbstractKDBlockQueue<E> implements KQueue<E> {
    private ResourceMonitor monitor;
    
    protected void setMonitor(ResourceMonitor monitor) {
		this.monitor = monitor;
	}
    
    private KMultQueue<E> multQueue = new KMultQueue<>();

    @Override
    public E take() throws InterruptedException {
        // Long.MAX_VALUE seconds converts to a huge millisecond count, and poll clamps the sum, so
        // take keeps retrying until an element arrives or the thread is interrupted.
        return poll(Long.MAX_VALUE, TimeUnit.SECONDS);
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long now = System.currentTimeMillis();
        long timeoutMillis = unit.toMillis(timeout);
        // 避免超大超时时间相加溢出为负数
        long expireTimeAt = timeoutMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeoutMillis;
        // Retries dequeue, which parks up to 100 ms when nothing is queued, until the deadline
        // passes; an interrupt, such as shutdown waking the idle workers, ends the wait.
        do {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            E e = multQueue.dequeue();
            if(e != null) {
                return e;
            }
        } while(System.currentTimeMillis() <= expireTimeAt);
        return null;
    }

    private static ThreadLocal<Boolean> prepareAddWorker = ThreadLocal.withInitial(() -> false);

    @Override
	public boolean offer(E e) {
		// Returning false while the pool is below its maximum makes the pool create a worker
		// instead of queueing; the thread-local flag lets the same caller thread see why.
		if(monitor.getPoolCount() < monitor.getMaxPoolSize()) {
			prepareAddWorker.set(true);
			return false;
		}
		// Cleared on the queueing path so a flag left over from an earlier offer on this thread
		// does not leak into this one.
		prepareAddWorker.set(false);
		return multQueue.enqueue(e);
	}

	public boolean isPrepareAddWorker() {
		return prepareAddWorker.get();
	}

	public void resetPrepareAddWorker() {
		prepareAddWorker.set(false);
	}

    @Override
    public boolean enqueue(E e) {
        return multQueue.enqueue(e);
    }

    @Override
    public E dequeue() {
        return multQueue.dequeue();
    }

    @Override
    public int size() {
        return multQueue.size();
    }

    @Override
    public int size(String isolateKey) {
        return multQueue.size(isolateKey);
    }

    @Override
    public boolean isEmpty() {
        return multQueue.isEmpty();
    }

    @Override
    public boolean remove(Object o) {
        return multQueue.remove(o);
    }

    @Override
    public void setIsolator(Isolator isolator) {
        multQueue.setIsolator(isolator);
    }
    
    @Override
	public Isolator getIsolator() {
		return multQueue.getIsolator();
	}
}
