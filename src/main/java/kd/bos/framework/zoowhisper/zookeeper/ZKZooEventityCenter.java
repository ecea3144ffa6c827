/*
 * Implements the node store on ZooKeeper. Each call maps a region to a connection address through
 * system properties, prefixes the path with that address's root path, and then reads, writes,
 * watches or deletes nodes through a Curator client for that address. Ephemeral registrations can
 * be kept alive by Runner tasks on one shared scheduler thread. Those tasks are keyed by address
 * plus node path, so a later setNode or deleteNode for the same node cancels the earlier task.
 * Missing nodes give empty, false or null results on reads and are ignored on deletes; most other
 * failures become KDException.
 */
package kd.bos.framework.zoowhisper.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ZKZooEventityCenter implements ZooEventifyCenter {
	
	/**
	 * There is one thread for every instance, so all scheduled registrations run one after
	 * another; threads are named ZKZooEventityCenter-1, -2 and so on as they are made.
	 */
	private static ScheduledExecutorService es = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        private AtomicInteger atomicInteger=new AtomicInteger(0);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ZKZooEventityCenter-"+atomicInteger.incrementAndGet());
        }
    });

	/**
	 * The scheduled registration of each node, by ZooKeeper address and path; setting the node again
	 * or deleting it cancels it.
	 */
	private static Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
	
	public ZKZooEventityCenter() {
	}

	@Override
	public void addWatch(String region, String path, NodeChangeListener configChangeListener) {
		String configUrl = getZkAddr(region);
		String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
		
		ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(
				configUrl,
				zkStorePath);
		
		// Listeners that also implement NodeChangeListenerWithInit get the current key-value
		// snapshot before the change callback is attached; keys and values are cast to String for
		// onChange.
		if(configChangeListener instanceof NodeChangeListenerWithInit){
			((NodeChangeListenerWithInit)configChangeListener).init(zkconfig.toMap());
		}
		
		zkconfig.addConfigurationChangeListener((k,v)->{
			configChangeListener.onChange((String)k, (String)v);
		});
		
	}

	/**
	 * Keeps an ephemeral node alive by rescheduling Runner, whose errors are logged rather than
	 * thrown to the caller. With root path "/r", path "/svc" and nodeName "n1", the node is
	 * "/r/svc/n1" and its parents are created as persistent nodes.
	 */
	@Override
	public void setNode(String region, String path, String nodeName, String nodeValue) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		
		String configUrl = getZkAddr(region);
		String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
		String nodePath = zkStorePath + "/" + nodeName;
		
		// Re-runs every 30 seconds, starting at once; a task scheduled before for the same node is
		// cancelled.
		ScheduledFuture<?> old = tasks.put(configUrl + nodePath, es.scheduleWithFixedDelay(new Runner(zkStorePath, nodePath, configUrl, nodeValue),
				0, 30, TimeUnit.SECONDS));
		// cancel(false) lets a run already in progress finish rather than interrupting it.
		if (old != null)
			old.cancel(false);
		
	}
    
    /**
     * Without scheduling, the node is written once: an ephemeral node is created with container
     * parents, or an existing node is overwritten. It is not restored after the session ends.
     */
    @Override
    public void setNode(String region, String path, String nodeName, String nodeValue, boolean isScheduleSave) {
		if(isScheduleSave){
			setNode(region, path, nodeName, nodeValue);
			return;
		}
		
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		
		String configUrl = getZkAddr(region);
		String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
		String nodePath = zkStorePath + "/" + nodeName;
		
		try {
			CuratorFramework client = ZKFactory.getZKClient(configUrl);
			
			Stat exists = client.checkExists().forPath(nodePath);
			if(exists == null){
				client.create().creatingParentContainersIfNeeded()
				.withMode(CreateMode.EPHEMERAL)
				.withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
				.forPath(nodePath, nodeValue.getBytes(StandardCharsets.UTF_8));
			}else{
				client.setData().forPath(nodePath, nodeValue.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, "ZooEventity setNode", e);
		}
    }
	
	
	/**
	 * Uses the same create-or-overwrite steps as the unscheduled setNode, but the node is
	 * persistent and outlives the session.
	 */
	@Override
	public void setNodeWithPersistent(String region, String path, String nodeName, String nodeValue) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		
		String configUrl = getZkAddr(region);
		String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
		String nodePath = zkStorePath + "/" + nodeName;
		
		try {
			CuratorFramework client = ZKFactory.getZKClient(configUrl);
			
			Stat exists = client.checkExists().forPath(nodePath);
			if(exists == null){
				client.create().creatingParentContainersIfNeeded()
				.withMode(CreateMode.PERSISTENT)
				.withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
				.forPath(nodePath, nodeValue.getBytes(StandardCharsets.UTF_8));
			}else{
				client.setData().forPath(nodePath, nodeValue.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, "ZooEventity setNodeWithPersistent", e);
		}
	}

	@Override
	public void deleteNode(String region, String path, String nodeName) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		
		String configUrl = getZkAddr(region);
		String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
		String nodePath = zkStorePath + "/" + nodeName;
		// The task is cancelled before the delete, so the scheduler does not start another run
		// that would recreate the node.
		ScheduledFuture<?> task = tasks.remove(configUrl + nodePath);
		if (task != null)
			task.cancel(false);
		
		CuratorFramework client = ZKFactory.getZKClient(configUrl);
		try {
			client.delete().forPath(nodePath);
		} catch (Exception e) {
			// Deleting a node that is already gone counts as success.
			if(e instanceof KeeperException.NoNodeException)return;
			throw new KDException(BosErrorCode.bOS, "ZooEventity deleteNode", e);
		}
	}

	/**
	 * Removes the directory and all its children. Scheduled registrations under it stay in tasks,
	 * so their next Runner run creates the nodes again.
	 */
	@Override
	public void deleteDirectory(String region, String path) {
		String configUrl = getZkAddr(region);
		String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
		
		
		CuratorFramework client = ZKFactory.getZKClient(configUrl);
		
		Stat exists = null;
		try {
			exists = client.checkExists().forPath(zkStorePath);
		
			if(exists == null){
				return;
			}
		
			client.delete().deletingChildrenIfNeeded().forPath(zkStorePath);
		} catch (Exception e) {
			// Covers the node vanishing between the existence check and the delete.
			if(e instanceof KeeperException.NoNodeException)return;
			throw new KDException(BosErrorCode.bOS, "ZooEventity deleteDirectory", e);
		}
		
	}
	
	@Override
	public Map<String, String> getChildren(String region, String path) {
		String configUrl = getZkAddr(region);
		try {
			CuratorFramework client = ZKFactory.getZKClient(configUrl);
			String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
			List<String> children = client.getChildren().forPath(zkStorePath);
			Map<String,String> resMap = new HashMap<>(2);
			for (String name : children) {
				byte[] data = client.getData().forPath(zkStorePath+"/"+name);
				
				String value = null;
				if (data != null) {
					value = new String(data, StandardCharsets.UTF_8);
				}
				resMap.put(name, value);
			}
			return resMap;
		} catch (Exception e) {
			// A NoNodeException for the parent, or for any child read in the loop, makes the whole
			// result empty; this includes a child deleted after the list was taken.
			if(e instanceof KeeperException.NoNodeException)return Collections.emptyMap();
			throw new KDException(BosErrorCode.bOS, "ZooEventity getChildren", e);
		}
	}
	
	/**
	 * fullPath is appended directly to the root path, with no separator added.
	 */
	@Override
	public boolean existsNode(String region, String fullPath) {
		String configUrl = getZkAddr(region);
		try {
			CuratorFramework client = ZKFactory.getZKClient(configUrl);
			String zkStorePath = ZKFactory.getZkRootPath(configUrl) + fullPath;
			return client.checkExists().forPath(zkStorePath) != null;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, "ZooEventity existsNode", e);
		}
	}

	@Override
	public boolean existsNode(String region, String parentPath, String nodeName) {
		if (StringUtils.isEmpty(nodeName)) {
			throw new IllegalArgumentException("nodeName Cannot be empty");
		}
		// A separator is added only when missing: "/svc" and "/svc/" both give "/svc/n1" for
		// nodeName "n1".
		if(!parentPath.endsWith("/")){
			parentPath = parentPath + "/";
		}
		return existsNode(region, parentPath + nodeName);
	}
	
	@Override
	public List<String> getChildrenNames(String region, String path) {
		String configUrl = getZkAddr(region);
		try {
			CuratorFramework client = ZKFactory.getZKClient(configUrl);
			String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
			return client.getChildren().forPath(zkStorePath);
		} catch (Exception e) {
			// A missing parent gives an empty list rather than an error.
			if(e instanceof KeeperException.NoNodeException)return Collections.emptyList();
			throw new KDException(BosErrorCode.bOS, "ZooEventity getChildrenNames", e);
		}
	}
	
	@Override
	public String getNodeValue(String region, String path, String nodeName) {
		// The trailing slash lets nodeName be appended directly, as in existsNode with a parent
		// path.
		if(!path.endsWith("/")){
			path = path + "/";
		}
		String configUrl = getZkAddr(region);
		try {
			CuratorFramework client = ZKFactory.getZKClient(configUrl);
			String zkStorePath = ZKFactory.getZkRootPath(configUrl) + path;
			// If the node is deleted between this check and the read, the NoNodeException is
			// wrapped in KDException rather than giving null.
			Stat exists = client.checkExists().forPath(zkStorePath+nodeName);
			if(exists == null){
				return null;
			}
			
			return new String(client.getData().forPath(zkStorePath+nodeName), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, "ZooEventity getNodeValue", e);
		}
	}

	@Override
	public Map<String, String> getChildrenForCrossCluster(String region, String clusterName, String path) {
		//zk不会出现多集群的情况
		return getChildren(region, path);
	}
	
	/**
	 * The address is the raw value from getZkAddr, so when both of its lookups return null the
	 * result is "zookeeper@null".
	 */
	@Override
	public String getAddress(String region) {
		return "zookeeper@"+getZkAddr(region);
	}
	
	/**
	 * Looks up the region as a property name and falls back to the configUrl property; the result
	 * can still be null when both lookups return null.
	 */
	private String getZkAddr(String region){
		String configUrl = SystemProperties.getWithEnv(region);
		if (configUrl == null)
			configUrl = SystemProperties.getWithEnv("configUrl");
		return configUrl;
	}
}
