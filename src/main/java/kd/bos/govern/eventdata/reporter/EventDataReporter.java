/*
 * Wraps a message with its type, a timestamp and this instance's identity, then hands it to
 * EventPlatform.
 */
package kd.bos.govern.eventdata.reporter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.platform.EventPlatform;
import kd.bos.instance.Instance;

/**
 * 事件上报：事件连同来源实例发送到事件平台
 */
public class EventDataReporter {

	private EventDataReporter() {
	}

	public static void report(EventType eventType, String msg) {
		// LinkedHashMap keeps the fields in insertion order; time is in epoch milliseconds at
		// report time.
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("type", eventType.getName());
		event.put("time", System.currentTimeMillis());
		event.put("clusterName", Instance.getClusterName());
		event.put("appName", Instance.getAppName());
		event.put("instanceId", Instance.getInstanceId());
		event.put("message", msg);
		EventPlatform.send(event);
	}
}
