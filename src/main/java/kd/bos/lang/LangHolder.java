/*
 * Supplies the current Lang; installed through Lang.setHolder.
 */
package kd.bos.lang;

/**
 * 提供当前语言
 */
public interface LangHolder {

	Lang get();
}
