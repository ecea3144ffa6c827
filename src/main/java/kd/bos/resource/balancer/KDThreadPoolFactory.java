/*
 * Keeps one KDThreadPoolExecutor per registered resource name in a static concurrent map. create
 * checks the name and throws if a pool for it already exists, while getOrCreate returns the
 * existing pool or creates it.
 */
package kd.bos.resource.balancer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.resource.balancer.quota.ResourceConfigManage;

public class KDThreadPoolFactory {

	private static Map<String, KDThreadPoolExecutor> poolMap = new ConcurrentHashMap<>();

	/**
	 * The enum overload passes the enum's resource name to the String version.
	 */
	public static KDThreadPoolExecutor getOrCreate(KDThreadPoolEnum poolEnum, int coreThread, int maxThread) {
		return getOrCreate(poolEnum.getResourceName(), coreThread, maxThread);
	}
	
	/**
	 * Double-checked lookup: a second check inside the poolMap monitor stops two threads from both
	 * reaching create, which would throw for the loser. The thread counts are used only on first
	 * creation; later calls get the existing pool with its original sizes.
	 */
	public static KDThreadPoolExecutor getOrCreate(String poolName, int coreThread, int maxThread) {
		KDThreadPoolExecutor pool = poolMap.get(poolName);
		if (pool == null) {
			synchronized (poolMap) {
				pool = poolMap.get(poolName);
				if (pool == null) {
					pool = KDThreadPoolFactory.create(poolName, coreThread, maxThread);
				}
			}
		}
		return pool;
	}

	public static KDThreadPoolExecutor create(KDThreadPoolEnum poolEnum, int coreThread, int maxThread) {
		return create(poolEnum.getResourceName(), coreThread, maxThread);
	}
	
	/**
	 * Throws KDException when the name is null, missing from ResourceConfigManage's resource list,
	 * or already mapped. Each check runs before any executor is built.
	 */
	public static KDThreadPoolExecutor create(String poolName, int coreThread, int maxThread) {
		if(poolName == null) {
			throw new KDException(ResourceBalanceErrorCode.poolNameException, " pool name can`t be null");
		}
		
		List<String> registerPoolNames = ResourceConfigManage.getAllResourceList();
		if(!registerPoolNames.contains(poolName)) {
			throw new KDException(ResourceBalanceErrorCode.poolNameException, " Invalid pool name, the name is not registered in the configuration");
		}

		if (poolMap.containsKey(poolName)) {
			throw new KDException(ResourceBalanceErrorCode.poolNameException, "The pool name already exists! Please do not create it again.");
		}

		KDThreadPoolExecutor pool;
		// Called from getOrCreate, this block re-enters the monitor already held there, because
		// Java monitors are reentrant.
		synchronized (poolMap) {
			pool = new KDThreadPoolExecutor(poolName, coreThread, maxThread);
			poolMap.put(poolName, pool);
		}
		return pool;
	}

}
