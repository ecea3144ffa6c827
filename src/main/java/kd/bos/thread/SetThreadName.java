/*
 * Renames the current thread to its base name plus "/" and the trace id, or to the bare base name
 * when the id is null.
 */
package kd.bos.thread;

/**
 * 线程名带上当前请求的跟踪ID：基本名/跟踪ID
 */
public class SetThreadName {

	private SetThreadName() {
	}

	public static void setTraceId(String traceId) {
		Thread t = Thread.currentThread();
		String name = t.getName();
		int index = name.indexOf('/');
		// The base is the part before the first slash. Example: "pool-1/abc" with id "def" becomes
		// "pool-1/def". A name that starts with "/" is kept whole as the base.
		String baseName = index > 0 ? name.substring(0, index) : name;
		t.setName(traceId == null ? baseName : baseName + "/" + traceId);
	}
}
