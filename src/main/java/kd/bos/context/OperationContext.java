/*
 * Per-thread holder of an operation context carrying an app id; get returns null on a thread until
 * set is called there. The static ThreadLocal is not part of the serialized state.
 */
package kd.bos.context;

import java.io.Serializable;

/**
 * 当前线程的操作上下文
 */
public class OperationContext implements Serializable {

	private static final long serialVersionUID = -1793474364577430290L;
	private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

	private String appId;

	public static OperationContext get() {
		return current.get();
	}

	public static void set(OperationContext oc) {
		current.set(oc);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
