/*
 * Reads the resource-balancing settings of the thread pools from JVM system properties, each under
 * a named key, and applies defaults where a key is unset. One master switch, read at class load,
 * gates all the per-subsystem enable flags and the metrics switch. Apart from that switch, each
 * getter reads System properties on every call, so changing a property takes effect on the next
 * read. Several getters look up a resource-specific key first (the base key plus "." plus the
 * resource name) and fall back to the global key.
 */
package kd.bos.resource.balancer;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class Configs {

	
	public static final String MULTI_TENANT_RESOURCE_BALANCE_ENABLE = "bos.multiTenant.resource.balance.enable";
	/**
	 * Master switch; when it is false, every is...Enable method below returns false whatever its
	 * own key says.
	 */
	private static boolean allEnable = Boolean.parseBoolean(System.getProperty(MULTI_TENANT_RESOURCE_BALANCE_ENABLE,"false")) ;

	static {
		// When the watched configuration changes, the listener re-reads the system property and
		// clears the flag if the value parses as false. Nothing in this class sets the flag back
		// to true.
		ConfigurationUtil.observeChange(MULTI_TENANT_RESOURCE_BALANCE_ENABLE, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				boolean val = Boolean.parseBoolean(System.getProperty(MULTI_TENANT_RESOURCE_BALANCE_ENABLE,"false"));
				if(!val) {
					allEnable = false;
				}
			}
		});	
	}

	private static boolean isMultiTenantResourceBalanceEnable() {
		return allEnable;
	}
	
	public static final String KDTX_RESOURCE_BALANCE_ENABLE = "kdtx.resource.balance.enable";

	public static boolean isKdtxResourceBalanceEnable() {
		// The subsystem key defaults to true, so kdtx balancing follows the master switch unless
		// it is turned off explicitly. The same holds for web, rpc, schedule and pigeon.
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(KDTX_RESOURCE_BALANCE_ENABLE,"true")) ;
	}
	
	public static final String WEB_RESOURCE_BALANCE_ENABLE = "web.resource.balance.enable";

	public static boolean isWebResourceBalanceEnable() {
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(WEB_RESOURCE_BALANCE_ENABLE,"true"));
	}

	public static final String RPC_RESOURCE_BALANCE_ENABLE = "rpc.resource.balance.enable";

	public static boolean isRpcResourceBalanceEnable() {
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(RPC_RESOURCE_BALANCE_ENABLE,"true"));
	}

	public static final String SCHEDULE_RESOURCE_BALANCE_ENABLE = "schedule.resource.balance.enable";

	public static boolean isScheduleResourceBalanceEnable() {
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(SCHEDULE_RESOURCE_BALANCE_ENABLE,"true"));
	}

	public static final String PIGEON_RESOURCE_BALANCE_ENABLE = "pigeon.resource.balance.enable";

	public static boolean isPigeonResourceBalanceEnable() {
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(PIGEON_RESOURCE_BALANCE_ENABLE,"true"));
	}

	public static final String OPENAPI_RESOURCE_BALANCE_ENABLE = "openapi.resource.balance.enable";

	public static boolean isOpenapiResourceBalanceEnable() {
		// Openapi and workflow default to false and need both the master switch and their own key
		// set to true.
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(OPENAPI_RESOURCE_BALANCE_ENABLE,"false"));
	}

	public static final String WORKFLOW_RESOURCE_BALANCE_ENABLE = "workflow.resource.balance.enable";

	public static boolean isWorkFlowResourceBalanceEnable() {
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(WORKFLOW_RESOURCE_BALANCE_ENABLE,"false"));
	}
	
	public static final String SUFFIX_RESOURCE_BALANCE_ENABLE = ".resource.balance.enable";

	/**
	 * Builds the key from the type name: type "report" reads "report.resource.balance.enable".
	 * Defaults to false.
	 */
	public static boolean isSomeTypeResourceBalanceEnable(String type) {
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(type + SUFFIX_RESOURCE_BALANCE_ENABLE,"false"));
	}
	
	
	public static final String LOAD_BALANCE_STRATEGY_KEY = "bos.resource.balance.strategy";

	//借用配额阀值,百分比
	public static final String RESOURCE_OVER_BORROW_THRESHOLD = "bos.resource.overborrowthreshold.percent";

	public static int getOverBorrowThreshold() {
		// Integer.getInteger returns the default when the property is absent or not a valid
		// integer, and the same applies to every getter below that passes a default.
		return Integer.getInteger(RESOURCE_OVER_BORROW_THRESHOLD, 50);
	}

	//溢出线程池最大线程数
	public static final String OVERFLOW_POOL_MAX_THREAD_KEY = "bos.resource.overflowpool.maxthread";

	public static int getOverflowPoolMaxThread() {
		return Integer.getInteger(OVERFLOW_POOL_MAX_THREAD_KEY, 10);
	}

	//可申请溢出线程的剩余线程比例
	public static final String RESOURCE_OVERFLOW_THRESHOLD = "bos.resource.overflowpool.threshold.percent";

	public static int getOverflowPoolThreshold() {
		return Integer.getInteger(RESOURCE_OVERFLOW_THRESHOLD, 20);
	}

	//线程池任务队列最大容量
	public static final String RESOURCE_MAX_QUEUE_SIZE = "bos.resource.threadpool.queuesize";

	/**
	 * Example: for resourceName "web", the key "bos.resource.threadpool.queuesize.web" overrides
	 * the global key. With neither set, null is returned, because no default is given.
	 */
	public static Integer getResourceMaxQueueSize(String resourceName) {
		Integer defaultValue = Integer.getInteger(RESOURCE_MAX_QUEUE_SIZE);
		if(resourceName == null)
			return defaultValue;
		else {
			String key = RESOURCE_MAX_QUEUE_SIZE + "." + resourceName;
			Integer regionValue = Integer.getInteger(key);
			return regionValue == null ? defaultValue : regionValue;
		}
	}

	//租户资源最小申请的比例
	public static final String TENANT_MIN_PROPORTION = "bos.resource.tenant.minproportion";

	/**
	 * Same lookup as the queue size: the resource-specific value wins, then the global one, else
	 * null.
	 */
	public static Integer getResourceMinProportion(String resourceName) {
		Integer defaultValue = Integer.getInteger(TENANT_MIN_PROPORTION);
		if(resourceName == null)
			return defaultValue;
		else {
			String key = TENANT_MIN_PROPORTION + "." + resourceName;
			Integer regionValue = Integer.getInteger(key);
			return regionValue == null ? defaultValue : regionValue;
		}
	}

	//线程池线程超时时间
	public static final String RESOURCE_THREAD_TIMEOUT = "bos.resource.threadpool.timeout";

	/**
	 * Same resource-then-global lookup. No default is given, so the result is null when neither
	 * key is set.
	 */
	public static Integer getThreadPoolTimeoutThreshold(String resourceName) {
		Integer defaultValue = Integer.getInteger(RESOURCE_THREAD_TIMEOUT);
		if(resourceName == null)
			return defaultValue;
		else {
			String key = RESOURCE_THREAD_TIMEOUT + "." + resourceName;
			Integer regionValue = Integer.getInteger(key);
			return regionValue == null ? defaultValue : regionValue;
		}
	}

	//线程池线程超时回收百分比
	public static final String RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT = "bos.resource.threadpool.recycle.percent";

	/**
	 * Unlike the getters above, this one also rejects a negative resource-specific value and falls
	 * back to the global value, which itself defaults to 30. A negative global value is returned
	 * as read.
	 */
	public static Integer getThreadPoolTimeoutRecyclePercent(String resourceName) {
		Integer defaultValue = Integer.getInteger(RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT, 30);
		if(resourceName == null)
			return defaultValue;
		else {
			String key = RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT + "." + resourceName;
			Integer regionValue = Integer.getInteger(key);
			if(regionValue == null || regionValue < 0)
				return defaultValue;
			return regionValue;
		}
	}

	//租户配额配置读取信息
	public static final String TENANT_CONFIG_DAO = "bos.resource.tenantconfig.datasource";

	public static String getTenantConfigDaoExtension() {
		// Defaults to "monitor" when the property is unset.
		return System.getProperty(TENANT_CONFIG_DAO, "monitor");
	}
	
	public static final String THREAD_POOL_CONFIG = "bos.resource.threadpool.config";

	public static String getThreadPoolConfig() {
		// Returns null when the property is unset.
		return System.getProperty(THREAD_POOL_CONFIG);
	}

	public static final String METRICS_REPORTER_INTERVAL = "bos.resource.metrics.reporter.interval";

	public static long getMetricsReporterInterval() {
		// Read as a long and defaults to 10.
		return Long.getLong(METRICS_REPORTER_INTERVAL, 10);
	}

	public static final String METRICS_REPORTER_ENABLE = "bos.resource.metrics.reporter.enable";
	public static boolean isMetricsReporterEnable() {
		// Gated by the master switch like the subsystem flags, with its own key defaulting to
		// true.
		return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(METRICS_REPORTER_ENABLE,"true"));
	}

	public static final String FIXED_VIRTUAL_TENANT_ACCOUNT = "Fixed_Virtual_Tenant_101010";

	public static final String FIXED_VIRTUAL_TENANT_PROPORTION = "bos.resource.fixedvirtualtenant.proportion";

	public static int getFixedVirtualTenantProportion() {
		// Defaults to 30.
		return Integer.getInteger(FIXED_VIRTUAL_TENANT_PROPORTION, 30);
	}

	public static final String EVENT_REPORT_INTERVAL = "bos.resource.eventdata.reporter.interval";

	public static int getEventDataReporterInterval() {
		// Defaults to 60.
		return Integer.getInteger(EVENT_REPORT_INTERVAL, 60);
	}

	public static final String OVERBORROW_EVENT_REPORT_THREAD_THRESHOLD = "overborrow.eventdata.threadthreshold";

	public static int getOverBorrowEventThreadThreshold() {
		// Defaults to 30.
		return Integer.getInteger(OVERBORROW_EVENT_REPORT_THREAD_THRESHOLD, 30);
	}
}
