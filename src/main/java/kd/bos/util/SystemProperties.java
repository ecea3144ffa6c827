/*
 * Reads settings from JVM system properties; getWithEnv falls back to the environment variable of
 * the same name when the property is unset.
 */
package kd.bos.util;

/**
 * 配置项读取：系统属性，其次环境变量
 */
public class SystemProperties {

	private SystemProperties() {
	}

	public static String get(String key) {
		return System.getProperty(key);
	}

	public static String getWithEnv(String key) {
		String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}
}
