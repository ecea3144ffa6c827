/*
 * Shared helpers for temp-file caches: random ids, download URLs carrying configKey and id, URL
 * parsing, timeout defaults, id validation, a size-checking input wrapper and zip writing.
 * Subclasses build URLs with makeUrl and read them back with parseUrl. getRealId accepts only the
 * shape of id that createId produces.
 */
package kd.bos.cache.tempfile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 临时文件缓存的公共部分：id，URL（tempfile/download.do?configKey=...&id=...），超时和大小检查，打包
 */
public abstract class BaseTempFileCache {

	private static final String URL_PATH = "tempfile/download.do?";
	private static final String CHARSET = "UTF-8";
	/** timeout不大于0时的超时时间（秒） */
	private static final int DEFAULT_TIMEOUT = 3600;
	/** 单个临时文件的大小上限（MB），未设置或不大于0时不限制 */
	private static final String MAXSIZE = "tempfile.maxsize";

	protected String createId() {
		// A random UUID without dashes is 32 lowercase hex characters, the form that getRealId
		// checks.
		return UUID.randomUUID().toString().replace("-", "");
	}

	protected String makeUrl(String configKey, String id) {
		// Both values are URL-encoded in UTF-8, e.g. a configKey "a b" becomes "a+b".
		return URL_PATH + "configKey=" + encode(configKey) + "&id=" + encode(id);
	}

	/**
	 * 取URL（相对或完整）的查询参数，值已解码
	 */
	protected Map<String, String> parseUrl(String url) {
		Map<String, String> params = new HashMap<>();
		// Without a '?' the index is -1 and the whole string is parsed as a query. Pairs with no
		// '=' or with an empty name are skipped. E.g. "x?configKey=k&id=1f" gives {configKey=k,
		// id=1f}.
		int start = url.indexOf('?');
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	protected String decodeConfigKey(String configKey) {
		return configKey == null ? null : decode(configKey);
	}

	protected int checkTimeout(int timeout) {
		return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
	}

	/**
	 * Redis的过期秒数
	 */
	protected int toExpireTime(int timeout) {
		return checkTimeout(timeout);
	}

	/**
	 * 下载请求给出的id必须是 createId 生成的形式，不能指向缓存中的其他键或路径
	 */
	protected String getRealId(String id, boolean isCheck) {
		// With isCheck false the id is returned as given, without checking its shape.
		if (isCheck && (id == null || !id.matches("[0-9a-f]{32}"))) {
			throw new KDException(BosErrorCode.downloadFailed, "invalid tempfile id: " + id);
		}
		return id;
	}

	/**
	 * 读取时按 tempfile.maxsize 检查已读的字节数
	 */
	protected InputStream checkFile(InputStream in, String filename) {
		return new FilterInputStream(in) {
			private int size;

			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b != -1) {
					checkMaxsize(filename, ++size);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// FilterInputStream.read(byte[]) delegates to this three-argument form, so bulk
				// reads are counted as well.
				int n = super.read(b, off, len);
				if (n > 0) {
					size += n;
					checkMaxsize(filename, size);
				}
				return n;
			}
		};
	}

	protected void checkMaxsize(String filename, int size) {
		// The property is in megabytes, e.g. 10 gives 10485760 bytes, and it is read on each
		// check.
		long maxsize = Long.getLong(MAXSIZE, 0L) * 1024 * 1024;
		if (maxsize > 0 && size > maxsize) {
			throw new KDException(BosErrorCode.uploadFailed,
					filename + " is larger than " + MAXSIZE + "=" + Long.getLong(MAXSIZE) + "MB");
		}
	}

	protected void doZip(InputStream in, ZipOutputStream out, String filename) throws IOException {
		// Only the entry is closed; the input and the zip stream stay open for the caller.
		out.putNextEntry(new ZipEntry(filename));
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.closeEntry();
	}

	public boolean supportTempToData(String tempFileUrl) {
		return false;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
