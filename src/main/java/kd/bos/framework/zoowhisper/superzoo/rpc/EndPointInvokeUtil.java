/*
 * Routes change notifications between cluster instances and the elected master: when the target is
 * this instance it calls the local service directly, and otherwise it invokes a remote endpoint by
 * reflection. The static initializer finds a helper's five-argument invoke method and starts one
 * background worker. That worker waits until the RPC service is started, then drains a shared
 * bounded queue of retry runnables, parking one second whenever the queue is empty. Notifications
 * made before RPC starts, or whose first inline attempt fails, go on that queue, so delivery can
 * be delayed and can arrive out of order relative to later calls.
 */
package kd.bos.framework.zoowhisper.superzoo.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.instance.Instance;
import kd.bos.instance.LivingLookout;
import kd.bos.instance.ServiceStatus;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.SafeLogUtils;

public class EndPointInvokeUtil {

	/**
	 * Stays null if the helper has no public method named invoke (case-insensitive) with five
	 * parameters; remoteInvoke then only logs and sends nothing.
	 */
	private static Method invokeMethod = null;
	private static Class<?> invokeClazz = null;

	/**
	 * Holds at most 65535 pending runnables; add throws IllegalStateException once that many are
	 * waiting.
	 */
	private static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(65535);
	static {
		try {
			invokeClazz = Class.forName("kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper");
			// The first match in getMethods order wins; only the name and parameter count are
			// checked.
			for (Method m : invokeClazz.getMethods()) {
				if (m.getName().equalsIgnoreCase("invoke")) {
					if (m.getParameterTypes().length == 5) {
						invokeMethod = m;
						break;
					}
				}
			}
			// 开启线程处理失败消息
			ThreadPools.executeOnce("ZooEventifyNotifyAsync",() -> {
				// Nothing is drained until RPC is up, checking once per second, so queued
				// notifications wait instead of failing again.
				while (!ServiceStatus.isRpcServiceStarted()) {
					LockSupport.parkNanos(1000 * 1000 * 1000);
				}
				while (true) {
					if (queue == null) {
						break;
					}
					Runnable runner = queue.poll();
					if (runner != null) {
						// Errors as well as exceptions are caught and logged, so one failing task
						// cannot end the single drain thread.
						try {
							runner.run();
						} catch (Exception | Error e) {
							SafeLogUtils.error(EndPointInvokeUtil.class, "[superzoo]ZooEventifyNotifyAsync run error", e);
						}

					} else {
						LockSupport.parkNanos(1000 * 1000 * 1000);
					}

				}

				SafeLogUtils.info(MessageCenterMasterService.class, "[superzoo]ZooEventifyNotifyAsync finish");
			});
		} catch (Throwable e1) {
			// Unwraps the reflective wrapper so the log shows the real cause; if the helper class
			// cannot be loaded, invokeMethod stays null and the drain thread is never started.
			Throwable e = e1;
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException) e).getTargetException();
			}
			SafeLogUtils.error(MessageCenterMasterService.class, "[superzoo]cinit EndPointInvokeUtil error", e);
		}

	}

	/**
	 * eventInstanceId is the instance that raised the change; the master fans it out to the
	 * watchers of path.
	 */
	public static void notifyMasterNodeChange(String eventInstanceId, String path) {
		notifyMaster(MessageCenterMasterService.class.getName(), "notifyNodeChange", eventInstanceId, path);
	}

	public static void notifyMasterUpdateWatchList(String instanceId, String path) {
		notifyMaster(MessageCenterMasterService.class.getName(), "notifyUpdateWatchList", instanceId, path);
	}

	/**
	 * Tries delivery once on the caller's thread when RPC is up. On failure, or before RPC starts,
	 * it queues a runnable that makes three attempts one second apart. After the third failure
	 * that runnable requeues itself, so it keeps retrying until one attempt succeeds.
	 */
	private static void notifyMaster(String classname, String methodname, String instanceId, String path) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 3; i++) {
					try {
						// 通知master
						_notifyMaster(classname, methodname, instanceId, path);
						// Success ends the attempt loop; a thrown exception skips this break and
						// moves on to the wait.
						break;
					} catch (Exception | Error e) {
						SafeLogUtils.error(EndPointInvokeUtil.class,
								"[superzoo]" + methodname + " notifyMasterChangeEvent error "+i, e);
						LockSupport.parkNanos(1000 * 1000 * 1000);
						if (i == 2) {
							queue.add(this);
						}
					}
				}
			}
		};
		if (ServiceStatus.isRpcServiceStarted()) {
			try {
				// 通知master
				_notifyMaster(classname, methodname, instanceId, path);
			} catch (Exception | Error e) {
				queue.add(runner);
			}
		} else {
			queue.add(runner);
		}
	}

	/**
	 * Blocks the caller, polling every 100 ms, until a master id is known. On the master the call
	 * stays local and dispatches on methodname, and an unknown methodname does nothing. Elsewhere
	 * it goes over RPC with isRequestMaster true, so an unreachable master throws KDException and
	 * triggers notifyMaster's retry.
	 */
	private static void _notifyMaster(String classname, String methodname, String instanceId, String path)
			throws InvocationTargetException, IllegalAccessException {
		String masterId = ElectorManager.getMasterInstanceId();
		while (masterId == null) {
			LockSupport.parkNanos(100 * 1000 * 1000);
			masterId = ElectorManager.getMasterInstanceId();
		}
		if (Instance.getInstanceId().equals(masterId)) {
			if ("notifyNodeChange".equals(methodname)) {
				MessageCenterMasterService.notifyNodeChange(instanceId, path);
			} else if ("notifyUpdateWatchList".equals(methodname)) {
				MessageCenterMasterService.notifyUpdateWatchList(instanceId, path);
			}
		} else {
			remoteInvoke(true, classname, methodname, masterId, instanceId, path);
		}
	}

	/**
	 * Before RPC starts, the whole fan-out is queued as one runnable; after that it runs on the
	 * calling thread.
	 */
	public static void notifySlaveNodeChangeEvent(Set<String> instanceIds, String nodePath) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				_notifySlaveNodeChangeEvent(instanceIds, nodePath);

			}
		};
		if (!ServiceStatus.isRpcServiceStarted()) {
			queue.add(runner);
		} else {
			_notifySlaveNodeChangeEvent(instanceIds, nodePath);
		}

	}

	/**
	 * A failure for one remote instance is logged and does not stop delivery to the rest; the
	 * local call is not wrapped, so its exceptions reach the caller.
	 */
	private static void _notifySlaveNodeChangeEvent(Set<String> instanceIds, String nodePath) {
		instanceIds.forEach(instanceId -> {
			if (Instance.getInstanceId().equals(instanceId)) {
				MessageCenterWorkService.reciveNodeChangeEvent(nodePath);
			} else {
				try {
					remoteInvoke(false, MessageCenterWorkService.class.getName(), "reciveNodeChangeEvent", instanceId,
							nodePath);
				} catch (Exception | Error e) {
					SafeLogUtils.error(EndPointInvokeUtil.class,
							"[supperzooo]notifySlaveNodeChangeEvent error for " + instanceId, e);
				}
			}
		});

	}

	/**
	 * Needs the target's RPC address from LivingLookout and the target must be reported alive. The
	 * first call is made inline, and a failure there queues a retry runnable instead of
	 * propagating. Only a missing or dead target throws, and only when isRequestMaster is true.
	 */
	private static void remoteInvoke(boolean isRequestMaster, String classname, String methodName,
			String remoteInstanceId, Object... paras) throws InvocationTargetException, IllegalAccessException {
		// 远程调用方法一
		if (invokeMethod != null) {
			// A trace id is created when the context has none, so the remote call carries one.
			RequestContext rc = RequestContext.getOrCreate();
			if (rc.getTraceId() == null) {
				// 设置trackidid
				rc.setTraceId(TraceIdUtil.createTraceIdString());
			}
			Object ipPort = getRpcIpPort(remoteInstanceId);
			if (ipPort != null && LivingLookout.isInstanceAlive(remoteInstanceId)) {
				String ipPortStr = (String) ipPort;
				// Splitting at the last colon turns host:8080 into ip host and port 8080, and an
				// address with several colons keeps all but the last part as ip.
				int lastColonIndex = ipPortStr.lastIndexOf(':');
				final String ip = ipPortStr.substring(0, lastColonIndex);
				final String port = ipPortStr.substring(lastColonIndex + 1);
				Runnable runner = new Runnable() {
					// Lives on this runnable instance, so it keeps counting across requeues of the
					// same object.
					private int retryCount = 0;
					@Override
					public void run() {
						// 失败后等待间隔 1 3 5 秒
						for (int i = 0; i < 3; i++) {
							try {
								// 通知
								invokeMethod.invoke(invokeClazz, ip, port, classname, methodName, paras);
								break;
							} catch (Throwable e1) {
								Throwable e = e1;
								if (e instanceof InvocationTargetException) {
									e = ((InvocationTargetException) e).getTargetException();
								}
								SafeLogUtils.error(EndPointInvokeUtil.class,
										"[superzoo]" + methodName + " remoteInvoke error,retryCount: "+retryCount+", i: "+i, e);
								
								// Waits 1, 3 then 5 seconds for i = 0, 1, 2 (1 s plus i times 2
								// s); long arithmetic is used because 5 s in nanoseconds exceeds
								// the int range.
								LockSupport.parkNanos(1000L * 1000 * 1000 + i * 2L * 1000 * 1000 * 1000);
								if (i == 2) {
									// 失败后再执行
									retryCount++;
									// The counter rises once per fully failed run, so the runnable
									// is requeued after runs 1 to 7 and dropped after the eighth,
									// which is 24 queued attempts after the inline one.
									if (retryCount<= 7) {
										queue.add(this);
									}
								}
							}
						}
					}
				};
				try {
					invokeMethod.invoke(invokeClazz, ip, port, classname, methodName, paras);
				} catch (Exception | Error e) {
					queue.add(runner);
				}

			} else {
				if (isRequestMaster) {// 请求master时服务实例丢失直接异常
					throw new KDException(BosErrorCode.bOS,
							remoteInstanceId + " instance has`t got ip and port");
				} else {// 子节点传值可能的实例已经不存在，不做处理
					SafeLogUtils.info(EndPointInvokeUtil.class,
							"[supperzoo]" + remoteInstanceId + " maybe not exits,and not " + methodName);
				}

			}
		} else {
			SafeLogUtils.info(EndPointInvokeUtil.class, "[superzoo]cant invoke because of invokeMethod is nulll");
		}
	}

	/**
	 * Returns the address as Object; remoteInvoke casts it to a host:port String.
	 */
	private static Object getRpcIpPort(String remoteInstanceId)
			throws InvocationTargetException, IllegalAccessException {
		return LivingLookout.getRpcIpPort(remoteInstanceId);
	}
}
