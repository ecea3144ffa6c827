package kd.bos.govern.eventdata.platform;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the event platform (a server this project cannot have): each event sent to it is
 * recorded in the log.
 */
public class EventPlatform {

	private static final Log log = LogFactory.getLog(EventPlatform.class);

	private EventPlatform() {
	}

	public static void send(Map<String, Object> event) {
		log.warn("event " + event);
	}
}
