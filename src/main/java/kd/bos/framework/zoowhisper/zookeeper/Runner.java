/*
 * Keeps an ephemeral ZooKeeper node at path holding info as UTF-8, after creating any missing
 * persistent ancestors from parentPath. The node is created only when it is absent, so an existing
 * node keeps its data. Since the node vanishes when the session ends, each rerun restores it.
 * Failures are logged, not thrown.
 */
package kd.bos.framework.zoowhisper.zookeeper;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class Runner implements Runnable{
	private String parentPath;

	private String path;

	private String zookeeper;

	private String info;
	
	private static Log logger = LogFactory.getLog(Runner.class);
	
	private final Charset charset = Charset.forName("UTF-8");

	public Runner(String parentPath, String path, String zookeeper, String info) {
		this.parentPath = parentPath;
		this.path = path;
		this.zookeeper = zookeeper;
		this.info = info;
	}

	@Override
	public void run() {
		try {
			CuratorFramework client = ZKFactory.getZKClient(zookeeper);
			
			createPath(client, new File(parentPath));
			
			Stat exists = client.checkExists().forPath(path);
			if(exists == null){
				client.getZookeeperClient().getZooKeeper().create(
						path, info.getBytes(charset),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			}
		} catch (Exception e) {
			logger.error("Error when register Node:"+info, e);
		}
	}
	
	private void createPath(CuratorFramework client, File file){
		if(file == null)return;
		try {
			// File turns the path into platform form, so backslashes are mapped back to the
			// slashes ZooKeeper paths use.
			String path = file.getPath().replaceAll("\\\\", "/");
			Stat exists = client.checkExists().forPath(path);
			if(exists == null){
				// Ancestors are created first, from the root downward; the recursion stops where
				// getParentFile returns null.
				createPath(client, file.getParentFile());
				client.getZookeeperClient().getZooKeeper().create(
						path, null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		} catch (Exception e) {
			logger.error("create zookeeper path exception", e);
		}
	}
}
