/*
 * Read side of a temp-file cache: resolves a servlet request, a parameter map, or an explicit
 * configKey and id to the stored content.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 可下载的临时文件缓存：按请求或参数中的configKey和id取文件
 */
public interface TempFileCacheDownloadable {

	Content download(HttpServletRequest request);

	Content download(Map<String, String> params);

	/**
	 * @return 文件内容，不存在时为null
	 */
	Content get(String configKey, String id);

	/**
	 * 下载的文件：大小（字节），内容和文件名
	 */
	class Content {
		/**
		 * Content keeps the size exactly as the cache reports it; this class does not compare it
		 * with the stream.
		 */
		private final int size;
		private final InputStream inputStream;
		private final String filename;

		public Content(int size, InputStream inputStream, String filename) {
			this.size = size;
			this.inputStream = inputStream;
			this.filename = filename;
		}

		public int getSize() {
			return size;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public String getFilename() {
			return filename;
		}
	}
}
