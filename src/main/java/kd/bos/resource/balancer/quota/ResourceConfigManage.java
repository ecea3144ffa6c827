/*
 * Loads thread-pool definitions into a name-keyed map when the class is first used, and answers
 * per-resource lookups of queue size, minimum proportion, timeout and thread name. Each numeric
 * getter checks the live setting in Configs first, then the loaded definition, then a fixed
 * default, so a configured value always wins over the XML. The static block fills the map by
 * calling init(). Calling init() again adds or replaces entries by name but never removes any.
 */
package kd.bos.resource.balancer.quota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.quota.config.ThreadPoolConfig;
import kd.bos.resource.balancer.quota.config.ThreadPoolDef;

public class ResourceConfigManage {
	private static Log log = LogFactory.getLog(ResourceConfigManage.class);
	private static Map<String, ThreadPoolProperties> configs;
	
	static {
		// The map is created before init() runs. If loading throws, the class still loads with an
		// empty map, and every lookup falls back to its default.
		try {
			configs = new ConcurrentHashMap<>(6);
			init();
		} catch (Throwable e) {
			log.error(e);
		}
	}
	
	public static void init() {
		ThreadPoolConfig config = ThreadPoolConfig.get();
		if (config == null) {
			return;
		}
		List<ThreadPoolDef> regionList = config.getThreadPools();
		// A later definition with the same name replaces an earlier one.
		regionList.forEach(v->{
			ThreadPoolProperties cp = new ThreadPoolProperties();
			cp.name = v.getName();
			cp.maxQueueSize = v.getMaxQueueSize();
			cp.minProportion = v.getMinProportion();
			cp.timeout = v.getTimeout();
			cp.threadName = v.getThreadName();
			configs.put(cp.name, cp);
		});
	}
	
	/**
	 * 获取所有的resource，按名称倒序排列
	 * @return
	 */
	public static List<String> getAllResourceList() {
		List<String> names = new ArrayList<>(configs.size());
		names.addAll(configs.keySet());
		// For example, resources "a", "c" and "b" come back as "c", "b", "a".
		Collections.sort(names, Comparator.reverseOrder());
		return names;
	}
	
	/**
	 * 获取资源组最大队列长度
	 * @param resourceName
	 * @return
	 */
	public static int getResourceMaxQueueSize(String resourceName) {
		Integer configValue = Configs.getResourceMaxQueueSize(resourceName);   //从配置那儿读一下
		if(configValue != null) {
			return configValue;
		}
		ThreadPoolProperties p = configs.get(resourceName);
		// 100 is used when this resource has neither a setting nor a definition.
		return p == null ? 100 : p.maxQueueSize;
	}
	 
	/**
	 * 获取资源组保底的比例，就是一个比例，和全局比较算出能分到的线程数
	 * @param resourceName
	 * @return
	 */
	public static int getResourceMinProportion(String resourceName) {
		Integer configValue = Configs.getResourceMinProportion(resourceName);  //从配置那儿读一下
		if(configValue != null) {
			return configValue;
		}
		ThreadPoolProperties p = configs.get(resourceName);
		// With no setting or definition the minimum proportion is 5, which ResourceQuota.getQuota
		// reads as a percentage.
		return p == null ? 5 : p.minProportion;
	}

	/**
	 * 获取资源池的超时值
	 * 优先读取通用配置，未配置时使用资源池定义中的超时值
	 * @param resourceName
	 * @return
	 */
    public static int getTimeoutThreshold(String resourceName) {
		Integer configValue = Configs.getThreadPoolTimeoutThreshold(resourceName);  //从配置那儿读一下
		if(configValue != null) {
			return configValue;
		}
		ThreadPoolProperties p = configs.get(resourceName);
		// With no setting or definition the timeout is 180.
		return p == null ? 180 : p.timeout;
	}
    
    /**
	 * 根据资源池名称获取当前线程后缀
	 * @param resourceName
	 * @return
	 */
	public static String getThreadName(String resourceName) {
		ThreadPoolProperties p = configs.get(resourceName);
		// A missing or blank thread name falls back to the resource name itself. Unlike the
		// getters above, this one consults no setting in Configs.
		if(p == null || p.threadName == null || p.threadName.trim().length() == 0) {
			return resourceName;
		}
		return p.threadName;
	}
	
	/**
	 * Plain holder for one definition's values; the outer class reads its fields directly rather
	 * than through the accessors.
	 */
	private static class ThreadPoolProperties{
		private String name;
		private int maxQueueSize;
		private int minProportion;
		private int timeout;
		private String threadName;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getMaxQueueSize() {
			return maxQueueSize;
		}
		public void setMaxQueueSize(int maxQueueSize) {
			this.maxQueueSize = maxQueueSize;
		}
		public int getMinProportion() {
			return minProportion;
		}
		public void setMinProportion(int minProportion) {
			this.minProportion = minProportion;
		}
		public int getTimeout() {
			return timeout;
		}
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
		public String getThreadName() {
			return threadName;
		}
		public void setThreadName(String threadName) {
			this.threadName = threadName;
		}
	}
}
