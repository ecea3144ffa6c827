/*
 * Implements the node store on top of a per-region StoreManager and announces changes to an
 * elected master through EndPointInvokeUtil. Loading the class runs ElectorManager.init once; a
 * failure there is only logged, and class loading continues. Each directory path is normalised to
 * end with "/" before it reaches the store, except the full path given to the two-argument
 * existsNode. Writes go through saveNode, which stores, verifies by reading back, and then
 * notifies. Watches register a local listener, persist the watch and tell the master.
 */
package kd.bos.framework.zoowhisper.superzoo;

import java.util.List;
import java.util.Map;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.framework.zoowhisper.superzoo.m.InstanceManager;
import kd.bos.framework.zoowhisper.superzoo.m.LocalListernersManager;
import kd.bos.framework.zoowhisper.superzoo.rpc.EndPointInvokeUtil;
import kd.bos.framework.zoowhisper.superzoo.rpc.MessageCenterWorkService;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.instance.Instance;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.StringUtils;

public class SuperZooEventifyCenter implements ZooEventifyCenter {

	static {
		try {
			ElectorManager.init();
		} catch (Exception e) {
			SafeLogUtils.error(ZooEventifyCenter.class, "[superzoo]init elector error", e);
		}
		
	}

	@Override
	public void addWatch(String region, String path, NodeChangeListener configChangeListener) {
		// The listener is stored under the normalised path, so "/cfg" and "/cfg/" register under
		// the same key.
		if (!path.endsWith("/")) {
			path += "/";
		}
		LocalListernersManager.addWatch(path, configChangeListener);
		// The watch path is saved for this instance, and the instance is added to the stored
		// instance set, so the stored state already holds both when the master is told.
		StoreManager.getInstance(region).saveNodeWatchPath(Instance.getInstanceId(), path);
		InstanceManager.add(Instance.getInstanceId(), false);
		EndPointInvokeUtil.notifyMasterUpdateWatchList(Instance.getInstanceId(), path);
		// Only listeners with init get a snapshot of the children, and it is read after the
		// listener is registered locally.
		if (configChangeListener instanceof NodeChangeListenerWithInit) {
			Map<String, String> allMessages = StoreManager.getInstance(region).getChildren(path);
			((NodeChangeListenerWithInit) configChangeListener).init(allMessages);
		}

	}

	@Override
	public void setNode(String region, String path, String nodeName, String nodeValue) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		saveNode(region, path, nodeName, nodeValue, true);
	}

	@Override
	public void setNode(String region, String path, String nodeName, String nodeValue, boolean isScheduleSave) {
		setNode(region, path, nodeName, nodeValue);

	}

	@Override
	public void setNodeWithPersistent(String region, String path, String nodeName, String nodeValue) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}

		saveNode(region, path, nodeName, nodeValue, false);

	}

	/**
	 * isEphemeral is true for setNode and false for setNodeWithPersistent. The name check is
	 * repeated here because this is the shared write path.
	 */
	private void saveNode(String region, String path, String nodeName, String nodeValue, boolean isEphemeral) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}

		if (!path.endsWith("/")) {
			path += "/";
		}

		StoreManager.getInstance(region).saveNode(path, nodeName, nodeValue, isEphemeral);
		// The value is read back and compared. A mismatch is logged with a new Exception only to
		// capture a stack trace, and the method still goes on to notify.
		String rNodeValue = StoreManager.getInstance(region).getNodeValue(path+nodeName);
		if(! rNodeValue.equals(nodeValue))
		{
			SafeLogUtils.error(ZooEventifyCenter.class, String.format("[superzoo]path:%s,set:%s,get:%s",  path+nodeName , nodeValue ,rNodeValue )
					, new Exception("not save node value"));
		}
		// The full path is path plus nodeName, so "/cfg" and "k" give "/cfg/k". That path is used
		// both for the local event and for the master notification.
		MessageCenterWorkService.reciveNodeChangeEvent(path + nodeName);
		InstanceManager.add(Instance.getInstanceId(), false);//put current slave instance
		// to notify
		EndPointInvokeUtil.notifyMasterNodeChange(Instance.getInstanceId(), path + nodeName);
	}

	@Override
	public void deleteNode(String region, String path, String nodeName) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		if (!path.endsWith("/")) {
			path += "/";
		}

		// A delete only notifies the master; unlike saveNode, it raises no local event and does
		// not re-register this instance.
		StoreManager.getInstance(region).deleteNode(path, nodeName);
		EndPointInvokeUtil.notifyMasterNodeChange(Instance.getInstanceId(), path + nodeName);
	}

	@Override
	public void deleteDirectory(String region, String path) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		// Directory removal is not announced to the master or to listeners.
		StoreManager.getInstance(region).deleteDirectory(path);
	}

	@Override
	public Map<String, String> getChildren(String region, String path) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		return StoreManager.getInstance(region).getChildren(path);
	}

	@Override
	public boolean existsNode(String region, String fullPath) {

		// fullPath reaches the store unchanged, with no trailing "/" added.
		return StoreManager.getInstance(region).existsNode(fullPath);
	}

	@Override
	public boolean existsNode(String region, String parentPath, String nodeName) {
		if (!parentPath.endsWith("/")) {
			parentPath += "/";
		}

		// The parent and name are joined with one "/", so "/cfg" and "k" give "/cfg/k".
		return existsNode(region, parentPath + nodeName);
	}

	@Override
	public List<String> getChildrenNames(String region, String path) {

		if (!path.endsWith("/")) {
			path += "/";
		}
		return StoreManager.getInstance(region).getChildrenNames(path);
	}

	@Override
	public String getNodeValue(String region, String path, String nodeName) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		return StoreManager.getInstance(region).getNodeValue(path + nodeName);
	}

	@Override
	public Map<String, String> getChildrenForCrossCluster(String region, String clusterName, String path) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		return StoreManager.getInstance(region).getChildren(clusterName, path);
	}

	@Override
	public String getAddress(String region) {
		return StoreManager.getInstance(region).getAddress();
	}
}
