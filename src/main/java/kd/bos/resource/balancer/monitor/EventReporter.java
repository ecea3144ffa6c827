/*
 * Throttles and asynchronously forwards tenant runtime events: report only enqueues, and a single
 * daemon thread started when the class loads drains the queue. For each dequeued event, the thread
 * compares its enqueue time with the last event it forwarded under the same key, skips it if that
 * one is too recent, and otherwise passes the type and message to EventDataReporter and records it
 * as the new last-forwarded event.
 */
package kd.bos.resource.balancer.monitor;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.resource.balancer.Configs;

/**
 * 租户运行过程中出现的特殊事件上报
 */
public class EventReporter {

	/**
	 * Bounded to 10000 entries; offer on a full queue returns false, so extra events are dropped
	 * without blocking the caller.
	 */
	private static final BlockingQueue<EventData> eventDataQueue = new LinkedBlockingQueue<>(10000);
	/**
	 * Holds the last forwarded event per key; entries are replaced but never removed, so it grows
	 * with the number of distinct keys.
	 */
	private static final Map<String, EventData> eventDataMap = new ConcurrentHashMap<>();

	/**
	 * 事件入队，同一eventKey在上报间隔内只上报一次
	 */
	public static void report(String eventKey, EventType eventType, String msg) {
		eventDataQueue.offer(new EventData(eventKey, eventType, System.currentTimeMillis(), msg));
	}

	private static class EventData {
		private String eventKey;
		private EventType eventType;
		private long time;

		private String msg;

		public EventData(String eventKey, EventType eventType, long time, String msg) {
			this.eventKey = eventKey;
			this.eventType = eventType;
			this.time = time;
			this.msg = msg;
		}

	}

	static {
		Thread reportThread = new Thread(() -> {
			while (true) {
				try {
					EventData poll = eventDataQueue.poll(9000, TimeUnit.MILLISECONDS);
					if (poll != null) {
						EventData eventData = eventDataMap.get(poll.eventKey);
						if (eventData != null) {
							long current = poll.time;
							// The interval is configured in seconds; with 60 it becomes 60000 ms,
							// so an event enqueued 30000 ms after the last forwarded one is
							// skipped and never retried.
							if (current - eventData.time < Configs.getEventDataReporterInterval() * 1000) {
								continue;
							}
						}
						EventDataReporter.report(poll.eventType, poll.msg);
						// The map is updated only after a successful report, so an event whose
						// report throws is not counted for throttling.
						eventDataMap.put(poll.eventKey, poll);
					}
				} catch (Exception e) {
					// A short pause after any failure keeps a persistently failing reporter from
					// spinning the loop.
					try {
						TimeUnit.SECONDS.sleep(3);
					} catch (Exception e1) {
						// ignore
					}
				}
			}
		}, "MultiTenant-EventData-Report");
		reportThread.setDaemon(true);
		reportThread.start();
	}
}
