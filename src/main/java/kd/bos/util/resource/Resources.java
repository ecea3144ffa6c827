/*
 * Returns the default text as it is when no arguments are given, and otherwise formats it with
 * String.format, so ("%s rows", 3) gives "3 rows".
 */
package kd.bos.util.resource;

/**
 * 多语言资源：返回默认文本，按参数格式化
 */
public class Resources {

	private Resources() {
	}

	public static String getString(String defaultText, String key, String project, Object... args) {
		if (args == null || args.length == 0) {
			return defaultText;
		}
		return String.format(defaultText, args);
	}
}
