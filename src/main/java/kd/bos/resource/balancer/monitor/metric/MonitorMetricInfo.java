/*
 * Mutable snapshot of one resource's thread-pool counters for one account.
 * ResourceBalanceController returns a list of these, and ThreadPoolMetricPojo.data2map copies
 * every field into the document it reports. Numeric fields stay 0 until their setters are called.
 */
package kd.bos.resource.balancer.monitor.metric;

/**
 * 租户各类线程池指标信息
 */
public class MonitorMetricInfo {

	private String resourceName;
	private String accountId;
	private long maxThread;
	private long quota;
	private long maxQueueSize;
	private long active;
	private long waiting;
	private long rejected;
	
	/**
	 * Sets only the identifying fields; the counters remain 0 until set.
	 */
	public MonitorMetricInfo(String resourceName, String accountId) {
		this.resourceName = resourceName;
		this.accountId = accountId;
	}

	/**
	 * Leaves every field null or 0, so each value has to be supplied through the setters.
	 */
	public MonitorMetricInfo() {

	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public long getMaxThread() {
		return maxThread;
	}

	public void setMaxThread(long maxThread) {
		this.maxThread = maxThread;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public long getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(long maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public long getActive() {
		return active;
	}

	public void setActive(long active) {
		this.active = active;
	}

	public long getWaiting() {
		return waiting;
	}

	public void setWaiting(long waiting) {
		this.waiting = waiting;
	}

	public long getRejected() {
		return rejected;
	}

	public void setRejected(long rejected) {
		this.rejected = rejected;
	}

	
}
