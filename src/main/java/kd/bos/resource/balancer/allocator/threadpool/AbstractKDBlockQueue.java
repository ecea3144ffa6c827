/*
 * Base class for the pool's custom blocking queues that disables each queue operation a subclass
 * does not need, every one throwing UnsupportedOperationException. Subclasses still have to supply
 * offer, take, the timed poll and size.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Because iterator and the untimed poll throw, inherited helpers built on them, such as toString,
 * contains, remove(Object) and clear, throw as well.
 */
public abstract class AbstractKDBlockQueue<E> extends AbstractQueue<E>
        implements BlockingQueue<E>, Serializable  {
    @Override
    public Iterator<E> iterator() {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public void put(E e) throws InterruptedException {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public int remainingCapacity() {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public E poll() {
        // Only the untimed poll is disabled; the timed poll from BlockingQueue is left for
        // subclasses to implement.
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public E peek() {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        throw new java.lang.UnsupportedOperationException("not supported method");
    }
}
