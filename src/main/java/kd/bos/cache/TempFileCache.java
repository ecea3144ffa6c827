/*
 * Contract for keeping a stream or byte array for a limited time and finding it afterwards by URL,
 * or by the configKey and id pair that the URL carries. Files can also be written in pieces
 * through newOutput, bundled into one zip, or checked for conversion to persistent files.
 */
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

/**
 * 临时文件缓存：保存文件一段时间（timeout，秒），返回可读取、检查、删除的URL（或configKey/id）
 */
public interface TempFileCache {

	String saveAsUrl(String filename, InputStream in, int timeout);

	String saveAsUrl(String filename, byte[] bytes, int timeout);

	/**
	 * 带客户端上下文路径的完整URL，只能在web请求中调用
	 */
	String saveAsFullUrl(String filename, InputStream in, int timeout);

	String saveAsFullUrl(String filename, byte[] bytes, int timeout);

	/**
	 * @return configKey和id
	 */
	Map<String, String> save(String filename, InputStream in, int timeout);

	Map<String, String> save(String filename, byte[] bytes, int timeout);

	InputStream getInputStream(String url);

	boolean exists(String url);

	void remove(String url);

	TempFileOutput newOutput(String filename, int timeout);

	/**
	 * 把多个URL的文件按各自的文件名打包为一个zip临时文件
	 *
	 * @return zip的URL
	 */
	String compress(String zipName, String[] urls, int timeout);

	/**
	 * @see TempFileCacheType#getName()
	 */
	String type();

	/**
	 * 临时文件能否直接转为持久文件
	 */
	boolean supportTempToData(String tempFileUrl);
}
