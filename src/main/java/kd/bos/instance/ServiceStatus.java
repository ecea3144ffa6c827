/*
 * Records that the RPC endpoint is up.
 */
package kd.bos.instance;

/**
 * 本实例服务的状态。服务启动时上报其RPC地址，本实例随即在共享存储中登记为存活（见 LivingLookout）
 */
public class ServiceStatus {

	private static volatile boolean rpcServiceStarted;

	private ServiceStatus() {
	}

	public static boolean isRpcServiceStarted() {
		return rpcServiceStarted;
	}

	/**
	 * 服务的端点已启动
	 * @param rpcIpPort 本实例供其他实例调用的地址 ip:port
	 */
	public static void setRpcServiceStarted(String rpcIpPort) {
		// Registration comes first, so the flag turns true only after the instance is listed as
		// alive.
		LivingLookout.register(rpcIpPort);
		rpcServiceStarted = true;
	}
}
