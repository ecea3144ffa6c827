/*
 * Sends the HEARTBEAT string through the channel from ChannelFactory on one daemon thread. The
 * first send happens at once, and each later send starts 30 seconds after the previous one
 * finished. The started flag makes start run only once, so repeated calls create one scheduler per
 * class loader. A failed send is logged and the schedule carries on.
 */
package kd.bos.msgjet.channel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 订阅发布心跳：每30秒在消息通道上发布一次心跳，使订阅的连接一直有消息往来，不因空闲被断开。
 * 心跳没有 identifytype 行，不推送给浏览器。
 */
public class SubPubHeartbeat {

	public static final String HEARTBEAT = "msgjet_heartbeat";

	private static final long INTERVAL_SECONDS = 30;

	private static final AtomicBoolean started = new AtomicBoolean();

	private static Log log = LogFactory.getLog(SubPubHeartbeat.class);

	private SubPubHeartbeat() {
	}

	/**
	 * 启动心跳；重复调用只启动一次
	 */
	public static void start() {
		// compareAndSet lets only the first of several concurrent callers create the executor;
		// every later call returns here.
		if (!started.compareAndSet(false, true)) {
			return;
		}
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "MsgJetSubPubHeartbeat");
			t.setDaemon(true);
			return t;
		});
		// The catch is needed because an exception escaping a scheduled task cancels all of its
		// later runs. With a fixed delay, a slow send pushes the next one back instead of
		// overlapping it.
		executor.scheduleWithFixedDelay(() -> {
			try {
				ChannelFactory.getChannel().send(HEARTBEAT);
			} catch (Exception e) {
				log.error("msgjet heartbeat error", e);
			}
		}, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}
}
