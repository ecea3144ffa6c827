/*
 * Process-wide factory that hands out shared cache objects: sessionless Redis caches keyed by
 * region and failure policy, and temp-file caches keyed by implementation class. Both maps create
 * an entry once through computeIfAbsent and return that same object afterwards, so all callers
 * share it.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheWrapper;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 缓存工厂
 */
public class CacheFactory {

	private static final CacheFactory common = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> sessionlessCaches = new ConcurrentHashMap<>();

	/** 临时文件缓存的类型，见 {@link TempFileCacheType#getName()}，默认 disk */
	private static final String TEMPFILE_TYPE = "tempfile.type";

	private final Map<String, TempFileCache> tempFileCaches = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return getDistributeSessionlessCache(region, new DistributeCacheHAPolicy(false, true));
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		// The key joins the region and both policy flags, e.g. region "order" with the default
		// policy gives "order/false/true"; two policy objects with equal flags share one cache.
		return sessionlessCaches.computeIfAbsent(region + "/" + policy.isRetry() + "/" + policy.isThrowException(),
				k -> new DistributeSessionlessCache(region, policy));
	}

	/**
	 * 临时文件缓存：写入配置项 tempfile.type 选定的实现，读取按URL中的configKey找到保存它的实现
	 */
	public TempFileCache getTempFileCache() {
		// The property is read on every call, so changing tempfile.type affects later callers.
		String name = System.getProperty(TEMPFILE_TYPE, TempFileCacheType.DISK.getName());
		for (TempFileCacheType type : TempFileCacheType.values()) {
			if (type.getName().equals(name)) {
				// The redis type yields a different instance once the split flag flips, because
				// getClazz then names another class.
				return tempFileCaches.computeIfAbsent(type.getClazz(), CacheFactory::createTempFileCache);
			}
		}
		throw new KDException(BosErrorCode.bOS, "unknown " + TEMPFILE_TYPE + ": " + name);
	}

	private static TempFileCache createTempFileCache(String clazz) {
		try {
			return new TempFileCacheWrapper((TempFileCache) Class.forName(clazz).newInstance());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, "can't create tempfile cache " + clazz);
		}
	}
}
