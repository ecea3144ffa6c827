/*
 * Supported languages, plus a replaceable holder slot.
 */
package kd.bos.lang;

/**
 * 语言；默认语言来自配置项 lang.default（默认 zh_CN）
 */
public enum Lang {

	zh_CN, zh_TW, en_US;

	private static volatile LangHolder holder;

	public static void setHolder(LangHolder langHolder) {
		holder = langHolder;
	}

	public static Lang defaultLang() {
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
		return valueOf(System.getProperty("lang.default", zh_CN.name()));
	}
}
