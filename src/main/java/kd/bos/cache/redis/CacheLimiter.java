/*
 * Tracks per-thread usage counters and throws a redisLimit KDException once a configured limit is
 * passed. The counters are tied to the RequestContext instance seen on the thread, so a new
 * request on a reused thread starts from zero.
 */
package kd.bos.cache.redis;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 一次请求（当前线程的RequestContext）对Redis缓存的访问限制：
 * 访问次数不超过 redis.limit.count，写入的总字节数不超过 redis.limit.totalsize。
 * 配置项未设置或不大于0时不限制；没有RequestContext的线程不限制。
 */
public class CacheLimiter {

	private static final String LIMIT_COUNT = "redis.limit.count";
	private static final String LIMIT_TOTAL_SIZE = "redis.limit.totalsize";

	private static final ThreadLocal<Usage> usages = new ThreadLocal<>();

	private CacheLimiter() {
	}

	/**
	 * 计一次访问
	 */
	public static void checkCount() {
		Usage usage = current();
		if (usage != null) {
			// The count is raised before the check, so with redis.limit.count=100 the 101st access
			// throws.
			check(LIMIT_COUNT, ++usage.count, "request");
		}
	}

	/**
	 * 计一次写入的字节数
	 */
	public static void checkCountTotalSize(byte[] bytes) {
		Usage usage = current();
		if (usage != null) {
			// The size is added even when the check that follows throws.
			usage.totalSize += bytes.length;
			check(LIMIT_TOTAL_SIZE, usage.totalSize, "request");
		}
	}

	static void check(String limitKey, long value, String subject) {
		// Long.getLong falls back to 0 for an unset or non-numeric property, and 0 disables the
		// limit.
		long limit = Long.getLong(limitKey, 0L);
		if (limit > 0 && value > limit) {
			throw new KDException(BosErrorCode.redisLimit, subject + " exceeds " + limitKey + "=" + limit + ": " + value);
		}
	}

	private static Usage current() {
		RequestContext rc = RequestContext.get();
		if (rc == null) {
			return null;
		}
		Usage usage = usages.get();
		// Contexts are compared by identity, not by equality.
		if (usage == null || usage.rc != rc) {
			usage = new Usage(rc);
			usages.set(usage);
		}
		return usage;
	}

	private static class Usage {
		private final RequestContext rc;
		private long count;
		private long totalSize;

		Usage(RequestContext rc) {
			this.rc = rc;
		}
	}
}
