/*
 * Holds the platform's shared error codes as constants, each built by one helper that prefixes the
 * code with "bos." and pairs it with a message template holding a single %s. KDException fills
 * that %s from its arguments, and pads it with an empty string when no argument is given.
 */
package kd.bos.exception;

/**
 * 平台(bos)错误码
 */
public class BosErrorCode {

	public static final String PREFIX = "bos.";

	/**
	 * Every code here goes through this helper, so bos("redisRead", ...) yields the code
	 * "bos.redisRead".
	 */
	private static ErrorCode bos(String code, String message) {
		return new ErrorCode(PREFIX + code, message);
	}

	/**
	 * The template is just "%s", so the formatted message is the first argument alone.
	 */
	public static final ErrorCode bOS = bos("bOS", "%s");
	public static final ErrorCode actionNotFound = bos("actionNotFound", "action not found: %s");
	public static final ErrorCode cannotLoadBeanClass = bos("cannotLoadBeanClass", "can't load bean class: %s");
	public static final ErrorCode uploadFailed = bos("uploadFailed", "upload failed: %s");
	public static final ErrorCode downloadFailed = bos("downloadFailed", "download failed: %s");
	public static final ErrorCode deleteFailed = bos("deleteFailed", "delete failed: %s");
	public static final ErrorCode fileIsExistFailed = bos("fileIsExistFailed", "check file exists failed: %s");
	public static final ErrorCode createDirectoryFailed = bos("createDirectoryFailed", "create directory failed: %s");
	public static final ErrorCode storageFileSaveFailed = bos("storageFileSaveFailed", "save file failed: %s");
	public static final ErrorCode redisRead = bos("redisRead", "redis read error: %s");
	public static final ErrorCode redisWrite = bos("redisWrite", "redis write error: %s");
	public static final ErrorCode resourceThreadPoolConfiguration = bos("resourceThreadPoolConfiguration",
			"resource thread pool configuration error: %s");
	public static final ErrorCode accountNotFound = bos("accountNotFound", "account not found: %s");
	public static final ErrorCode redisLimit = bos("redisLimit", "redis limit exceeded: %s");
}
