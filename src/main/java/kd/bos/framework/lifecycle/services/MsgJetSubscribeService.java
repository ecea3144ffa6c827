/*
 * Registers a message receiver and then, on a daemon thread, starts the pub/sub heartbeat and
 * registers this node as a consumer on the msgjet channel. A failed registration is retried every
 * 30 seconds until one attempt succeeds or stop() clears the started flag. stop() also interrupts
 * the thread and unregisters the consumer.
 */
package kd.bos.framework.lifecycle.services;

import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelFactory;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.msgjet.impl.MsgReceiveImpl;

/**
 * 订阅消息队列
 */
public class MsgJetSubscribeService implements Service {

	private volatile boolean mIsStarted = false;

	private volatile Thread thread;

	private final static Log log = LogFactory.getLog(MsgJetSubscribeService.class);

	@Override
	public String getName() {
		return "MsgJetSubscribeService";
	}

	@Override
	public void start() {
		mIsStarted = true;
		MsgReceiveListener.register(new MsgReceiveImpl());
		Thread t = new Thread(() -> {
			OperationContextCreator.getOrCreateForBos();
			while (mIsStarted) {
				try {
					log.info("MsgJetSubscirbe begin register customer");
					SubPubHeartbeat.start();// 订阅发布心跳
					ChannelFactory.getChannel().registerCustomer();
					log.warn("MsgJetSubscirbe finished(without error)");
					// After one successful registration the thread ends; no further retries
					// happen.
					return;
				} catch (Exception | Error e) {
					// A 30-second wait follows each failure; an interrupt from stop() ends the
					// park early, and the loop condition then sees the cleared flag.
					LockSupport.parkNanos(30_000_000_000L);
					log.error("MsgJetSubscirbe register msgjet Customer error", e);
				}
			}
			log.warn("MsgJetSubscirbe finished(out of while loop) status: " + mIsStarted);
		}, "MsgJetSubscirbe");
		t.setDaemon(true);
		thread = t;
		t.start();
	}

	@Override
	public void stop() {
		mIsStarted = false;
		// start() must have run first, otherwise thread is still null here.
		thread.interrupt();
		ChannelFactory.getChannel().unregisterCustomer();
	}

	@Override
	public boolean isStarted() {
		return mIsStarted;
	}

}
