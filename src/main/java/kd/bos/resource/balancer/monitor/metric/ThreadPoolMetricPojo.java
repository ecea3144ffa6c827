/*
 * Wraps one MonitorMetricInfo and its collection time as an ExtensionGovernPoJo for storage.
 * getIndexPrefix gives a prefix built from the cluster name, and data2map flattens the timestamp,
 * this instance's id, app name and IP, and the metric fields into one map. The instance values and
 * IP are computed once when the class loads and shared by every object.
 */
package kd.bos.resource.balancer.monitor.metric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

/**
 * 租户线程池指标Pojo
 */
public class ThreadPoolMetricPojo extends ExtensionGovernPoJo {

	/**
	 * Built once from the cluster name, so every pojo in the JVM uses the same index prefix.
	 */
	public static final String indexPrefix = Instance.getClusterName() + "-multitenant-";

	private long timestamp;
	private MonitorMetricInfo data;

	private static final String INSTANCE_ID = Instance.getInstanceId();
	private static final String APP_NAME = Instance.getAppName();
	private static final String LOCAL_IP;

	static {
		String localIp = NetAddressUtils.getLocalIpAddress();
		// Under IPv6 preference an unbracketed address is wrapped, for example fe80::1 becomes
		// [fe80::1]; an address already starting with "[" is left as is.
		if (NetAddressUtils.isPreferIPv6() && !localIp.startsWith("[")) {
			localIp = "[" + localIp + "]";
		}
		LOCAL_IP = localIp;
	}

	public ThreadPoolMetricPojo(long timestamp, MonitorMetricInfo data) {
		this.timestamp = timestamp;
		this.data = data;
	}

	@Override
	public String getIndexPrefix() {
		return indexPrefix;
	}

	@Override
	public Map<String, Object> data2map() {
		HashMap<String, Object> map = new HashMap<>(12);
		// A new SimpleDateFormat is made on each call because that class is not thread-safe. The
		// pattern puts the date and the time on separate lines and uses the default time zone.
		SimpleDateFormat xAxisFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
		map.put("xAxis", xAxisFormat.format(new Date(timestamp)));
		map.put("timestamp", this.timestamp);

		map.put("instanceId", INSTANCE_ID);
		map.put("appName", APP_NAME);
		map.put("ip", LOCAL_IP);

		// Values are read from data when the map is built, so setter calls on the same
		// MonitorMetricInfo after construction are reflected.
		map.put("accountId", data.getAccountId());
		map.put("resourceName", data.getResourceName());
		map.put("maxThread", data.getMaxThread());
		map.put("quota", data.getQuota());
		map.put("maxQueueSize", data.getMaxQueueSize());
		map.put("active", data.getActive());
		map.put("waiting", data.getWaiting());
		map.put("rejected", data.getRejected());

		return map;
	}
}
