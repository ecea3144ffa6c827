/*
 * Decides whether this node takes part in electing a superzoo master, and reacts to gaining or
 * losing that role. init must run before getMasterInstanceId or isMaster, since both read the
 * elector it assigns. A participating node registers a listener and starts the elector. On
 * becoming master it reloads the watch list and instance set from the store and starts the
 * periodic instance check; on losing the role it stops that check.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.instance.Instance;
import kd.bos.util.AppUtils;
import kd.bos.util.SafeLogUtils;

public class ElectorManager {

	private static Elector elector;

	/**
	 * Defaults to "bos" when the property is unset.
	 */
	private static final String ELECT_APPID = System.getProperty("bos.superzoo.electNode.appId", "bos");

	public static void init() {

		elector = ElectFactory.getElector("SuperzooListener_elector");
		if (isCurrentNodeJoinElect(ELECT_APPID)) {
			elector.registerListener(new ElectorListener() {
				public void notifyLostMaster() {
					SafeLogUtils.info(ElectorManager.class, "[superzoo]currentNode lost master");
					InstanceManagerTaskService.stopInstanceWatchEvent();

				}

				public void notifyMaster() {
					SafeLogUtils.info(ElectorManager.class, "[superzoo]currentNode been master");
					// Both reloads come before the task starts, so its first run sees the stored
					// state rather than stale local sets.
					LocalWatchListManager.reloadWatchList();
					InstanceManager.reloadInstances();
					InstanceManagerTaskService.startInstanceWatchEvent();
				}
			});
			elector.start();
		}
	}

	public static String getMasterInstanceId() { // 选举获取主节点
		return elector.getMaster().getInstanceId();
	}

	public static boolean isMaster() { // 当前节点是否是主节点
		String masterInstanceId = getMasterInstanceId();
		boolean ismaster = kd.bos.instance.Instance.getInstanceId().equals(masterInstanceId);
		// A non-master result is logged as an error with a stack trace, but it is still returned
		// normally.
		if (ismaster == false) {
			SafeLogUtils.error(ElectorManager.class, "[superzoo]" + masterInstanceId + " notmaster",
					new Exception(masterInstanceId + " not master"));
		}
		return ismaster;
	}
	
	private static boolean isCurrentNodeJoinElect(String appId) { // 是否需要参与选举
		// In split mode the match ignores case, so app IDs {"BOS"} join for "bos"; a null list
		// never joins.
		if (Instance.isAppSplit()) {
			String[] appids = Instance.getAppIds();
			if (appids == null) {
				return false;
			}
			for (String appid : appids) {
				if (appid.equalsIgnoreCase(appId)) {
					return true;
				}
			}
			return false;
		} else {
			// Otherwise, only a node deploying its apps alone is filtered, by exact match; any
			// other node always joins.
			String[] deployAppIds = Instance.getAppIds();
			boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(deployAppIds);
			if (isCurrentDeployAlone) {
				for (String deployAppId : deployAppIds) {
					if (appId.equals(deployAppId)) {
						return true;
					}
				}
				return false;
			} else {
				return true;
			}
		}
	}

}
