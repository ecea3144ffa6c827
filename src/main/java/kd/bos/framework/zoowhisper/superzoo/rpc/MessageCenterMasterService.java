/*
 * Holds the operations that only the elected master may run: recording which instance watches
 * which path, and fanning node changes out to the watching instances. Both methods throw
 * KDException on a non-master, and that exception drives the caller's retry until a master
 * answers. Both also register the calling instance with InstanceManager.
 */
package kd.bos.framework.zoowhisper.superzoo.rpc;

import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.framework.zoowhisper.superzoo.m.InstanceManager;
import kd.bos.framework.zoowhisper.superzoo.m.LocalWatchListManager;
import kd.bos.util.SafeLogUtils;

/**
 * master节点远程调用的方法 仅master节点才能执行，确保更改数据仅由服务的master节点进行
 */
public class MessageCenterMasterService {
	/**
	 * master通知记录其子节点监听某path
	 * 
	 * @param instanceId
	 * @param path
	 */
	public static void notifyUpdateWatchList(String instanceId, String path) {
		// Checked first so a non-master changes no state before failing.
		if (!ElectorManager.isMaster()) {
			SafeLogUtils.info(MessageCenterMasterService.class, "[superzoo]currentnode is not master node");
			throw new KDException(BosErrorCode.bOS,
					"currentnode is not master node,not execute " + "MessageCenterMasterService.notifyUpdateWatchList");
		}
		// The watch entry is recorded before the instance is registered; either call failing
		// leaves the later step undone.
		LocalWatchListManager.updateWatchList(instanceId, path);
		InstanceManager.add(instanceId, true);
	}

	/**
	 * master通知node path 发生改变 master将改变通知给其子节点
	 * 
	 * @param eventInstanceId
	 * @param nodePath
	 */
	public static void notifyNodeChange(String eventInstanceId, String nodePath) {
		if (!ElectorManager.isMaster()) {
			SafeLogUtils.info(MessageCenterMasterService.class, "[superzoo]currentnode is not master node");
			throw new KDException(BosErrorCode.bOS);
		}
		// 寻找监听nodePath的所有实例
		Set<String> watchInstanceList = LocalWatchListManager.getWatchSet(nodePath);
		// Delivery may be queued before RPC is up, so the event instance can be registered before
		// any watcher hears of the change.
		EndPointInvokeUtil.notifySlaveNodeChangeEvent(watchInstanceList, nodePath);
		// 登记发起事件的实例
		InstanceManager.add(eventInstanceId, true);
	}
}
