/*
 * Reads local network facts: the IPv6 preference flag, and the host's own address with the
 * loopback address as the fallback.
 */
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本机网络地址
 */
public class NetAddressUtils {

	private NetAddressUtils() {
	}

	public static boolean isPreferIPv6() {
		// True only when the system property is "true" in any letter case; an unset property gives
		// false.
		return Boolean.getBoolean("java.net.preferIPv6Addresses");
	}

	/**
	 * 本机主机名解析出的地址；无法解析时为回环地址
	 */
	public static String getLocalIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
