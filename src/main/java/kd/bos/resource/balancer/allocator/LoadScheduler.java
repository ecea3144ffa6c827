/*
 * Static front for pluggable task selection: the LoadStrategy extension is looked up once, when
 * the class initializes, by the name in the Configs.LOAD_BALANCE_STRATEGY_KEY system property
 * (default "std"), and choose simply delegates to it.
 */
package kd.bos.resource.balancer.allocator;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.extension.ExtensionFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.loadstrategy.LoadStrategy;
import kd.bos.resource.balancer.dimension.Isolator;

public class LoadScheduler {

    private static ExtensionFactory<LoadStrategy> lookupFactory =
            ExtensionFactory.getExtensionFacotry(LoadStrategy.class);
    private static LoadStrategy strategy = lookupFactory.getExtension(System
            .getProperty(Configs.LOAD_BALANCE_STRATEGY_KEY, "std"));

    public static <E> E choose(Isolator isolator, Map<String, LinkedBlockingQueue<E>> queueContainer) {

        return strategy.choose(isolator, queueContainer);
    }

}
