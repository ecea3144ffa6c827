/*
 * Global file-service switches, read as boolean system properties on each call; an unset value or
 * any value other than "true" counts as false.
 */
package kd.bos.fileservice.config;

/**
 * 文件服务的配置项
 */
public enum FileServiceConfig {

	/** 下载时解密文件 */
	FILE_SECURITY_DECRYPT_ENABLE("fileserver.security.decrypt.enable");

	private final String key;

	FileServiceConfig(String key) {
		this.key = key;
	}

	public boolean getBoolean() {
		return Boolean.getBoolean(key);
	}
}
