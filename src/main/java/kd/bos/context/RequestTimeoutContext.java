/*
 * Per-thread timeout record holding a scene, an operation and a limit. The start time defaults to
 * construction time and can be reset.
 */
package kd.bos.context;

/**
 * 当前线程上请求的超时上下文
 */
public class RequestTimeoutContext {

	private static final ThreadLocal<RequestTimeoutContext> current = new ThreadLocal<>();

	private final String scene;
	private final String operation;
	private final long timeout;
	private long startTime = System.currentTimeMillis();

	public RequestTimeoutContext(String scene, String operation, long timeout) {
		this.scene = scene;
		this.operation = operation;
		this.timeout = timeout;
	}

	public static RequestTimeoutContext get() {
		return current.get();
	}

	public static void set(RequestTimeoutContext context) {
		current.set(context);
	}

	/**
	 * 从当前线程移除超时上下文
	 */
	public void clear() {
		// Removes whatever context the current thread holds, which need not be this instance.
		current.remove();
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
