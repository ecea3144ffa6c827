/*
 * Parses JSON text through one shared Jackson ObjectMapper; malformed input comes out as the
 * IOException that Jackson throws.
 */
package kd.bos.config.client.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具：由Jackson解析
 */
public class JSONUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONUtils() {
	}

	/**
	 * 把JSON文本解析为clazz类型的对象（List、Map等，值为JSON对应的类型）
	 */
	public static <T> T cast(String json, Class<T> clazz) throws IOException {
		return MAPPER.readValue(json, clazz);
	}
}
