/*
 * Measures wall-clock time from construction to close. Only when debug logging is on, it logs the
 * type, the name, the current thread's trace id, the duration in milliseconds and the tags.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 跟踪跨度：记录类型、名称、标签和耗时，关闭时写入调试日志
 */
public class TraceSpan implements AutoCloseable {

	private static final Log log = LogFactory.getLog(TraceSpan.class);

	private final String type;
	private final String name;
	private final long startTime = System.currentTimeMillis();
	/**
	 * Tags keep their insertion order in the log line; adding an existing key again replaces its
	 * value in place.
	 */
	private final Map<String, String> tags = new LinkedHashMap<>();

	TraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	@Override
	public void close() {
		if (log.isDebugEnabled()) {
			// The trace id is read at close, on the closing thread, not at creation.
			log.debug("span " + type + ":" + name + " traceId=" + TraceIdUtil.getCurrentTraceIdString() + " "
					+ (System.currentTimeMillis() - startTime) + "ms " + tags);
		}
	}
}
