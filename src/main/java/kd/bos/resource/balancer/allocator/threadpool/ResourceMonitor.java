/*
 * Reports a thread pool's current size, maximum size and running count.
 */
package kd.bos.resource.balancer.allocator.threadpool;

/**
 * 配合线程池版的资源实时监控
 */
public interface ResourceMonitor {

	int getPoolCount();
	
	int getMaxPoolSize();

	int getRunningCount();

}
