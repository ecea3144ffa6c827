/*
 * Immutable pair of flags for Redis connection failures: retry once, then either throw or treat
 * the call as a miss. CacheFactory keys its caches on both flags.
 */
package kd.bos.cache;

/**
 * 分布式缓存的高可用策略：Redis连接失败时是否重试一次，重试仍失败时是否抛出异常（否则按缓存未命中处理）
 */
public class DistributeCacheHAPolicy {

	private final boolean retry;
	private final boolean throwException;

	public DistributeCacheHAPolicy(boolean retry, boolean throwException) {
		this.retry = retry;
		this.throwException = throwException;
	}

	public boolean isRetry() {
		return retry;
	}

	public boolean isThrowException() {
		return throwException;
	}
}
