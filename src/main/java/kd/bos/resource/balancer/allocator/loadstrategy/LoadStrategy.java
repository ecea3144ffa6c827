/*
 * Contract for choosing which per-dimension queue hands out its next task, using the isolator's
 * quota state.
 */
package kd.bos.resource.balancer.allocator.loadstrategy;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.resource.balancer.dimension.Isolator;

public interface LoadStrategy {
    public <E> E choose(Isolator isolator, Map<String, LinkedBlockingQueue<E>> queueContainer);
}
