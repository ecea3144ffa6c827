/*
 * Handles a path change on a watching instance: it reads the node's current value from the store
 * and passes the node key and value to each listener registered locally for the parent directory.
 */
package kd.bos.framework.zoowhisper.superzoo.rpc;

import java.util.List;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.superzoo.m.LocalListernersManager;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.util.SafeLogUtils;

/**
 * 某个node实例远程调用的方法
 */
public class MessageCenterWorkService {
	/**
	 * 某个node 实例收到某path发生改变的通知
	 * 
	 * @param nodePath
	 */
	public static void reciveNodeChangeEvent(String nodePath) {
		// Only the value lookup uses the trimmed path; getParent and getNodeKey trim a trailing
		// slash themselves.
		String nodePathForQuery = nodePath;
		// 查询时去除末尾的slash
		if (nodePath.endsWith("/")) {
			nodePathForQuery = nodePath.substring(0, nodePath.length() - 1);
		}
		String parentPath = StoreManager.getParent(nodePath);
		// The store returns a marker string instead of null, so a missing node still reaches
		// listeners with a non-null value.
		String nodevalue = StoreManager.getInstance("").getNodeValue(nodePathForQuery);

		// With no listeners on the parent directory the event is dropped.
		List<NodeChangeListener> listeners = LocalListernersManager.getListeners(parentPath);
		if (listeners == null) {
			return;
		}
		// A failing listener is logged and the remaining listeners still run.
		listeners.forEach(listener -> {
			try {
				listener.onChange(getNodeKey(nodePath), nodevalue);
			} catch (Exception e) {
				SafeLogUtils.error(MessageCenterWorkService.class, "[superzoo]" + listener.getClass().getName() + " onChange error", e);
			}
		});
	}

	/**
	 * For /a/b/c/ and /a/b/c the key is c; a path with no slash comes back whole, since
	 * lastIndexOf gives -1.
	 */
	private static String getNodeKey(String nodePath) {
		// 返回key
		if (nodePath.endsWith("/")) {
			// 去除slash(去除后为当前节点值 nodevalue)
			nodePath = nodePath.substring(0, nodePath.length() - 1);
		}
		return nodePath.substring(nodePath.lastIndexOf("/") + 1, nodePath.length());
	}
}
