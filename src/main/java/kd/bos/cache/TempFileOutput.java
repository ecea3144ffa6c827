/*
 * Incremental writer for one temp file; saveAsUrl finishes the file and yields its URL.
 */
package kd.bos.cache;

/**
 * 分次写入的临时文件，saveAsUrl 保存并返回URL
 */
public interface TempFileOutput {

	void write(byte[] bytes);

	@Deprecated
	void write(byte[] bytes, int off, int len);

	String saveAsUrl();

	/**
	 * 请用saveAsUrl()替代本方法
	 */
	@Deprecated
	String flush();
}
