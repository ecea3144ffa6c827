/*
 * String helpers: the null-or-empty checks used across the util package, and reading a whole
 * stream into one string in a given charset.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	/**
	 * 读取整个流为字符串；流为null时返回null
	 */
	public static String fromInputStream(InputStream in, String charset) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until read returns -1 and decodes only once at the end, so a
		// multi-byte character split across two chunks stays intact; the stream is not closed
		// here.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), charset);
	}
}
