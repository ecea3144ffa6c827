/*
 * Tracks which threads are currently running work for a named resource and terminates the oldest
 * ones that exceed a timeout. One manager exists per type/name pair in a static registry. mark
 * records the thread and installs a RequestTimeoutContext when work starts, and clearMark removes
 * the record and clears the context when it ends. releaseTimeoutThread checks a configured share
 * of the recorded tasks, oldest first, and asks ThreadTimeoutManager to terminate those past the
 * resource's threshold.
 */
package kd.bos.resource.balancer.monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.quota.ResourceConfigManage;

/**
 * 资源回收管理器
 */
public class ResourceRecycleManage {

	/**
	 * Registry keyed by resourceType directly concatenated with resourceName, with no separator.
	 */
	private static Map<String, ResourceRecycleManage> resourceRecycleManages = new ConcurrentHashMap<>(6);
	private static final String UNDERLINE = "_";

	private static final String TIMEOUT_SCENE = "MultiTenantResourceRecycle";

	/**
	 * Tasks keyed as resourceName_threadId, for example "pool_42"; a second mark on the same
	 * thread overwrites the first entry.
	 */
	private Map<String, RunningTask> tasks = new ConcurrentHashMap<>(16);

	private String resourceType;
	private String resourceName;

	private ResourceRecycleManage(String resourceType, String resourceName) {
		this.resourceType = resourceType;
		this.resourceName = resourceName;
	}

	private static class RunningTask {

		private String resourceName;
		private long threadId;
		private String threadName;
		private String traceId;
		private String accountId;
		private long startTime;

		public RunningTask(long threadId, String threadName, String traceId, long startTime) {
			this.threadId = threadId;
			this.threadName = threadName;
			this.traceId = traceId;
			this.startTime = startTime;
		}

		public RunningTask setResourceName(String resourceName) {
			this.resourceName = resourceName;
			return this;
		}

		public RunningTask setAccountId(String accountId) {
			this.accountId = accountId;
			return this;
		}

		public long getThreadId() {
			return threadId;
		}

		public String getThreadName() {
			return threadName;
		}

		public String getTraceId() {
			return traceId;
		}

		public long getStartTime() {
			return startTime;
		}

	}

	/**
	 * computeIfAbsent creates the manager atomically, so concurrent callers for the same key get
	 * the same instance.
	 */
	public static ResourceRecycleManage getResourceRecycleManage(String resourceType, String resourceName) {
		return resourceRecycleManages.computeIfAbsent(resourceType + resourceName, k -> {
			return new ResourceRecycleManage(resourceType, resourceName);
		});
	}

	/**
	 * 标记正在执行的请求
	 * 
	 * @param t
	 */
	public void mark(Thread t, RequestContext rc) {

		String op = resourceName + "ThreadPool";
		long startTime = System.currentTimeMillis();
		// The timeout context uses a fixed 10000 ms limit and the same start time as the recorded
		// task.
		RequestTimeoutContext context = new RequestTimeoutContext(TIMEOUT_SCENE, op, 10000L);
		context.setStartTime(startTime);
		RequestTimeoutContext.set(context);
		String traceId = null;
		RequestContext current = RequestContext.get();
		// Prefers the trace id of the current RequestContext and falls back to the passed context;
		// if neither has one, the task is recorded with a null trace id.
		if (current != null && current.getTraceId() != null) {
			traceId = current.getTraceId();
		} else if (rc != null) {
			traceId = rc.getTraceId();
		}
		long threadId = t.getId();
		String threadName = t.getName();
		tasks.put(getKey(resourceName, String.valueOf(threadId)),
				new RunningTask(threadId, threadName, traceId, startTime));
	}

	/**
	 * Must be paired with mark for the same thread; otherwise the entry stays in tasks and keeps
	 * being considered by releaseTimeoutThread.
	 */
	public void clearMark(Thread t) {
		tasks.remove(getKey(resourceName, String.valueOf(t.getId())));
		RequestTimeoutContext context = RequestTimeoutContext.get();
		if (context != null) {
			context.clear();
		}
	}

	/**
	 * 释放占用线程超过指定阈值的线程
	 */
	public void releaseTimeoutThread() {
		// The threshold is configured in seconds and converted to milliseconds.
		long timeoutThreshold = ResourceConfigManage.getTimeoutThreshold(resourceName) * 1000L;
		List<RunningTask> taskList = new ArrayList<>(16);
		// Snapshot copy, so sorting is not affected by concurrent mark or clearMark calls.
		taskList.addAll(tasks.values());

		Collections.sort(taskList, Comparator.comparingLong(RunningTask::getStartTime));
		double releaseRatio = Math.min(Configs.getThreadPoolTimeoutRecyclePercent(resourceName) / 100.0, 1.0);
		// 需要检查的线程数，按开始时间从早到晚
		long endIndex = Math.round(taskList.size() * releaseRatio);
		long current = System.currentTimeMillis();
		for (int i = 0; i < endIndex; i++) {
			RunningTask task = taskList.get(i);
			// Strictly greater than the threshold. Terminated tasks are not removed here and
			// remain until clearMark runs.
			if (current - task.getStartTime() > timeoutThreshold) {
				ThreadTimeoutManager.terminateRequest(MultiTenantResourceEvent.getInstance(), task.getTraceId(),
						task.getThreadId(), task.getThreadName());
			}
		}
	}

	private String getKey(String resourceName, String threadId) {
		return resourceName + UNDERLINE + threadId;
	}

}
