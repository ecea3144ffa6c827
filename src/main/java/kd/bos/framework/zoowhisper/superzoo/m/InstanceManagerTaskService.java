/*
 * Runs the master's periodic check that removes the state of instances that are no longer alive.
 * startInstanceWatchEvent replaces any earlier executor with a new single-thread one, which runs
 * at once and then 10 seconds after each run ends. stopInstanceWatchEvent clears the running flag
 * and shuts the executor down. Each run walks a copy of InstanceManager's set. For a dead instance
 * it deletes the instance's ephemeral nodes, tells the watchers, drops its watches and finally
 * forgets the instance.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.framework.zoowhisper.superzoo.rpc.EndPointInvokeUtil;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.instance.LivingLookout;
import kd.bos.instance.ServiceStatus;
import kd.bos.util.SafeLogUtils;

public class InstanceManagerTaskService {

    private static ScheduledExecutorService es;
    /**
     * volatile, so a run on the executor thread sees a stop made from another thread.
     */
    private static volatile boolean isRunning = false;

    public static synchronized void startInstanceWatchEvent() {
    	isRunning = true;
    	if(es!=null)
    	{
    		try
    		{
    			// Shutting down the old executor cancels its pending periodic run, so only the new
    			// executor keeps scheduling.
    			es.shutdown();
    		}
    		catch (Exception e) {
				SafeLogUtils.error(InstanceManagerTaskService.class, "[superzoo]shut done exception", e);
			}
    		
    	}
        es = getEs();
        AtomicLong reloadTime = new AtomicLong(System.currentTimeMillis());
        es.scheduleWithFixedDelay(() -> {
        	// A tick that finds the flag off or RPC not started only logs, then waits for the next
        	// tick.
        	if (isRunning && ServiceStatus.isRpcServiceStarted()) {
                // Both Exception and Error are caught, because anything escaping a scheduled task
                // stops all its later runs.
                try {
                    doWatch();
                    // Instances are reloaded from the store once more than 3 minutes (180000 ms)
                    // have passed since the last reload or since start.
                    if (System.currentTimeMillis() - reloadTime.get() > 1000 * 60 * 3) {
                        reloadTime.set(System.currentTimeMillis());
                        InstanceManager.reloadInstances();
                    }

                } catch (Exception | Error e) {
                    SafeLogUtils.error(InstanceManagerTaskService.class, "[superzoo]doWatch excetion", e);
                }
            	
            } else {
			SafeLogUtils.info(InstanceManagerTaskService.class, "[superzoo]this task is stopped ,not isRunning");
			}
        }, 0, 10, TimeUnit.SECONDS);
    }

    // Cleans up ephemeral nodes and watches of instances that are no longer alive
    private static void doWatch() {
        Set<String> instances = InstanceManager.getAllInstances();
        instances.forEach((instanceId) -> {
        	try {
				boolean isLiving = LivingLookout.isInstanceAlive(instanceId);
				if (!isLiving) {
					
					StoreManager storeManager=StoreManager.getInstance(""); 

					// The ephemeral paths are read once, before anything is deleted, and reused
					// for deletion, notification and watch removal.
					Set<String> ephemeralPaths = storeManager.getEphemeralPaths(instanceId);
					ephemeralPaths.forEach((path) -> {
						storeManager.deleteNode(path);
					});

					// Nodes recorded against the instance ID are removed after its ephemeral
					// nodes. Watchers are notified only after both deletions, so they read the
					// state without this instance.
					storeManager.deleteNodeByInstanceId(instanceId);
					
					ephemeralPaths.forEach((path) -> {
						// Watchers are looked up by each deleted node's parent directory, matching
						// how watches are registered on directories.
						Set<String> watchInstances = LocalWatchListManager.getWatchSet(path);
						EndPointInvokeUtil.notifySlaveNodeChangeEvent(watchInstances, path);
					});

					// Watches this instance holds on parents of its ephemeral nodes are removed
					// from both the store and the local map. An instance with no ephemeral paths
					// skips this step.
					Set<String> parentPaths = ephemeralPaths.stream().map(StoreManager::getParent).collect(Collectors.toSet());
					if(!parentPaths.isEmpty())
					{
						storeManager.removeNodeWathPath(instanceId, parentPaths.toArray(new String[0]));
						LocalWatchListManager.removeInstanceWatch(instanceId, parentPaths);
					}
					storeManager.removeEphemeralPaths(instanceId);
					// The instance is forgotten last, so if a step above throws, it stays in the
					// set and is retried on the next run.
					InstanceManager.remove(instanceId);
					
				}

			} catch (Exception e) {
				SafeLogUtils.error(InstanceManagerTaskService.class, "[superzoo]watchException:"+instanceId, e);
			}
        	
        });
    }

    private static AtomicInteger atomicInteger = new AtomicInteger(0);

    private static ScheduledExecutorService getEs() {
        return Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The counter is shared across executors, so the thread of the second executor is
                // named "ClusterMessageEventService-2".
                return new Thread(r, "ClusterMessageEventService-" + atomicInteger.incrementAndGet());
            }
        });
    }

	public static synchronized void stopInstanceWatchEvent() {
		isRunning = false;
		// By default shutdown also cancels the pending periodic run, and the cleared flag stops a
		// run that is already queued.
		es.shutdown();
	}
   

}
