package kd.bos.framework.lifecycle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.zoowhisper.ZooTests;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;

/**
 * Two instances of one superzoo cluster, this JVM (Jetty, the master) and a child JVM (Tomcat), hear
 * each other's changes through the endpoint invocation that their servers serve.
 */
public class SuperzooAcrossInstancesTest {

	private static final String PATH = "/zt/cross";
	/**
	 * These are copied to the child so it uses the same cluster, Redis, timings and loopback host.
	 * Port 0 means it also binds its own free port. instanceId and server.type are set apart so
	 * they differ from this JVM's.
	 */
	private static final String[] SHARED = { "clusterName", "bos.zoowhisper.type", "redis.serversForCache",
			"redis.serversForSession", "bos.elect.lease.ms", "bos.living.timeout.seconds", "server.host",
			"server.port" };

	/** The other instance: prints what its watcher hears, sets fromB, and deletes it once it heard fromA. */
	public static void main(String[] args) throws Exception {
		ServerStarter.start();
		CountDownLatch fromA = new CountDownLatch(1);
		ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
		center.addWatch("", PATH, (key, value) -> {
			System.out.println(key + "=" + value);
			if ("fromA".equals(key)) {
				fromA.countDown();
			}
		});
		center.setNode("", PATH, "fromB", "b1");
		// fromB is deleted only after fromA is heard, so the master sees the set before the
		// delete.
		fromA.await();
		center.deleteNode("", PATH, "fromB");
		// This keeps the child serving until its stdin gets input or closes. The test does not
		// wait for that; it kills the child.
		System.in.read();
		System.exit(0);
	}

	@Test
	public void changesCrossBetweenTheMasterAndAnotherInstance() throws Exception {
		String cluster = ZooTests.useSuperzoo("zootest-a");
		System.setProperty("server.host", "127.0.0.1");
		System.setProperty("server.port", "0");
		ServerStarter.start();
		ZooEventifyCenter center = ZooEventifyCenterFactory.getMessageCenter();
		// The child starts only once this JVM is master, so the child joins as a non-master
		// instance.
		ZooTests.await(() -> "zootest-a".equals(ElectorManager.getMasterInstanceId()));
		List<String> heard = new CopyOnWriteArrayList<>();
		// The watch is added before the child starts, so the child's first set cannot be missed.
		center.addWatch("", PATH, (key, value) -> heard.add(key + "=" + value));

		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		for (String key : SHARED) {
			command.add("-D" + key + "=" + System.getProperty(key));
		}
		command.add("-DinstanceId=zootest-b");
		command.add("-Dserver.type=tomcat");
		command.add(SuperzooAcrossInstancesTest.class.getName());
		Process other = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
		List<String> otherHeard = new CopyOnWriteArrayList<>();
		// Each line the child prints is one change its watcher heard. The pipe is read on a daemon
		// thread, so the child never blocks on full output and the reader never keeps this JVM
		// alive.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(other.getInputStream())).lines()
				.forEach(otherHeard::add));
		reader.setDaemon(true);
		reader.start();
		try {
			// set on the other instance, heard on the master
			ZooTests.await(() -> heard.contains("fromB=b1"));
			// set on the master, heard on the other instance
			center.setNode("", PATH, "fromA", "a1");
			ZooTests.await(() -> otherHeard.contains("fromA=a1"));
			// deleted on the other instance, heard on the master
			ZooTests.await(() -> heard.contains("fromB=#nullstring#"));
		} finally {
			// The child is killed first because it never exits by itself here.
			other.destroyForcibly();
			ServerStarter.stop();
			ZooTests.cleanSuperzoo(cluster);
		}
	}
}
