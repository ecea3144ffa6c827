/*
 * Makes sure the thread has an operation context, creating one with app id "bos" only when none
 * exists. An existing context is returned unchanged, whatever its app id.
 */
package kd.bos.context;

/**
 * 创建操作上下文
 */
public class OperationContextCreator {

	public static final String BOS_APPID = "bos";

	private OperationContextCreator() {
	}

	/**
	 * 当前线程没有操作上下文时，创建平台(bos)的操作上下文并绑定
	 */
	public static OperationContext getOrCreateForBos() {
		OperationContext oc = OperationContext.get();
		if (oc == null) {
			oc = new OperationContext();
			oc.setAppId(BOS_APPID);
			OperationContext.set(oc);
		}
		return oc;
	}
}
