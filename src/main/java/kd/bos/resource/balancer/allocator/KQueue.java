/*
 * Contract for the work queue a ResourceBalanceController fills with tasks that lack quota and
 * consumers drain.
 */
package kd.bos.resource.balancer.allocator;

import kd.bos.resource.balancer.dimension.Isolator;

public interface KQueue<E> {

    boolean enqueue(E runnable);

    E dequeue();

    int size();

    int size(String accountId);

    boolean isEmpty();

    boolean remove(Object o);

    void setIsolator(Isolator accountIsolator);

    Isolator getIsolator();

}
