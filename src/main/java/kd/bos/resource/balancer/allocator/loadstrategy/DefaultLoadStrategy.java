/*
 * Picks the next task by walking the queue map and polling the first non-empty queue whose
 * isolation dimension still has quota. Returns null when no queue qualifies.
 */
package kd.bos.resource.balancer.allocator.loadstrategy;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.resource.balancer.dimension.Isolator;

/**
 * 默认负载均衡策略
 *
 */
public class DefaultLoadStrategy implements LoadStrategy{
    /**
     * 按队列顺序选择，如队列的可用资源已满，则选择下一个队列
     * @param isolator
     * @param queueContainer
     * @param <E>
     * @return
     */
    @Override
    public <E> E choose(Isolator isolator, Map<String, LinkedBlockingQueue<E>> queueContainer){

        // The passed map's iteration order decides preference, so earlier entries with tasks and
        // quota always win.
        for (Map.Entry<String,LinkedBlockingQueue<E>> entry : queueContainer.entrySet()) {
            LinkedBlockingQueue<E> actQueue = entry.getValue();
            if(actQueue.isEmpty())continue;
            if(isolator.hasQuota(isolator.getDimensionIsolateValue(entry.getKey()))){
                return actQueue.poll();
            }
        }
        return null;
    }
}
