/*
 * Helpers for requests that arrive through a reverse proxy: one makes a base URL end in a slash,
 * the other finds the tenant code in a header first and then in a request parameter of the same
 * name.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 反向代理下的地址和租户
 */
public class RevProxyUtil {

	/** 反向代理转发请求时带上租户编码的请求头 */
	public static final String TENANT_CODE_HEADER = "tenantCode";

	private RevProxyUtil() {
	}

	/**
	 * 地址补正：以"/"结尾
	 */
	public static String addSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * 请求的租户编码：反向代理的请求头，其次请求参数
	 */
	public static String getTenantCode(HttpServletRequest request) {
		String tenantCode = request.getHeader(TENANT_CODE_HEADER);
		// An empty header counts as missing, so the parameter is read instead; when both are
		// absent the result is null.
		return StringUtils.isNotEmpty(tenantCode) ? tenantCode : request.getParameter(TENANT_CODE_HEADER);
	}
}
