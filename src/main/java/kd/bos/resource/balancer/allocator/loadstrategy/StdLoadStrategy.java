/*
 * Chooses a task by balancing load. Among non-empty queues whose dimension has quota and a
 * positive quota, it picks the lowest usage band, breaks ties by higher priority level, then polls
 * that queue. Returns null if no queue qualifies.
 */
package kd.bos.resource.balancer.allocator.loadstrategy;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;

/**
 * 均衡分配线程策略，按资源使用率和优先级动态分配
 *
 */
public class StdLoadStrategy implements LoadStrategy {
    @Override
    public <E> E choose(Isolator isolator, Map<String, LinkedBlockingQueue<E>> queueContainer) {
        LinkedBlockingQueue<E> choosed = null;
        String choosedAccount = null;
        int choosedPriorityLevel = 0;
        // Starts at Integer.MAX_VALUE so the first eligible queue sets the band unless its own
        // band is even larger.
        long minUtilizationRateLevel = Integer.MAX_VALUE;
        for (Map.Entry<String, LinkedBlockingQueue<E>> entry : queueContainer.entrySet()) {
            LinkedBlockingQueue<E> actQueue = entry.getValue();
            String actKey = entry.getKey();
            DimensionValue dv = isolator.getDimensionIsolateValue(entry.getKey());

            if(actQueue.isEmpty())continue;
            if(isolator.hasQuota(dv)){
                long using = isolator.inUsingForCurIsolation(dv);
                long quota = isolator.getQuota(dv);
                if(quota<=0)continue;
                // Usage band in tens of percent, using integer division: 37 in use of quota 50
                // gives 3700/50 = 74, then 74/10 = 7, so 70% to 79% all share band 7.
                long utilizationRateLevel = using*100/quota/10;
                if(minUtilizationRateLevel>utilizationRateLevel){
                    minUtilizationRateLevel = utilizationRateLevel;
                    choosed = actQueue;
                    choosedAccount = actKey;
                    choosedPriorityLevel = isolator.getPriorityLevel(dv);
                }else if(minUtilizationRateLevel == utilizationRateLevel){
                    int actPriorityLevel = isolator.getPriorityLevel(dv);
                    if(actPriorityLevel>choosedPriorityLevel){
                        choosed = actQueue;
                        choosedAccount = actKey;
                        choosedPriorityLevel = isolator.getPriorityLevel(dv);
                    }
                }
            }
        }
        if(choosed!=null)
            return choosed.poll();
        return null;
    }
}
