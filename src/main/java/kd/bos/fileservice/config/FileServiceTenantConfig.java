/*
 * Reads a switch for the tenant of the current request and falls back to the global property.
 */
package kd.bos.fileservice.config;

import kd.bos.context.RequestContext;

/**
 * 按租户的文件服务配置项：先取 配置项.租户id（当前RequestContext的租户），再取配置项本身
 */
public enum FileServiceTenantConfig {

	/** 上传时加密文件 */
	FILE_SECURITY_ENCRYPT_ENABLE("fileserver.security.encrypt.enable");

	private final String key;

	FileServiceTenantConfig(String key) {
		this.key = key;
	}

	public boolean getBooleanTenant() {
		RequestContext rc = RequestContext.get();
		String value = rc == null ? null : System.getProperty(key + "." + rc.getTenantId());
		// A tenant value overrides the global one even when it is "false"; with no request
		// context, only the global value is read.
		return Boolean.parseBoolean(value != null ? value : System.getProperty(key));
	}
}
