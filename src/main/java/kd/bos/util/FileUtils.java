/*
 * Guards local file paths: a null or empty path, or one with a parent-directory segment, raises a
 * KDException, and any other path comes back unchanged.
 */
package kd.bos.util;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FileUtils {

	private FileUtils() {
	}

	/**
	 * 检查本地文件路径：不能为空，不能含有 ".." 的上级目录段
	 *
	 * @return 原路径
	 */
	public static String checkFileUrl(String path) {
		if (StringUtils.isEmpty(path)) {
			throw new KDException(BosErrorCode.bOS, "file path is empty");
		}
		// Splits on both / and \, so "a\..\b" is refused as well as "a/../b", while a segment such
		// as "..x" passes.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new KDException(BosErrorCode.bOS, "invalid file path: " + path);
			}
		}
		return path;
	}
}
