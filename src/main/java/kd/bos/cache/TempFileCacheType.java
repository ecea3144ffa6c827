/*
 * Maps each tempfile.type name to the implementation class that CacheFactory loads by reflection.
 */
package kd.bos.cache;

/**
 * 临时文件缓存的类型：名称（配置项 tempfile.type 的值）和实现类。
 * REDIS 在 redis.tempfile.splite.enable=true 时为分块保存的实现。
 */
public enum TempFileCacheType {

	DISK("disk", "kd.bos.cache.tempfile.DiskTempFileCache"),
	REDIS("redis", "kd.bos.cache.tempfile.RedisTempFileCache"),
	FILE_SERVER("fileserver", "kd.bos.cache.tempfile.FileServerTempFileCache"),
	MOCK("mock", "kd.bos.cache.tempfile.MockTempFileCache");

	private static final String SPLIT_REDIS_CLASS = "kd.bos.cache.tempfile.SplitRedisTempFileCache";
	private static final String SPLIT_REDIS_ENABLE = "redis.tempfile.splite.enable";

	private final String name;
	private final String clazz;

	TempFileCacheType(String name, String clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public String getName() {
		return name;
	}

	public String getClazz() {
		// The flag is read as a system property on each call; e.g. with
		// redis.tempfile.splite.enable=true, REDIS resolves to the split class. The other types
		// ignore the flag.
		return this == REDIS && Boolean.getBoolean(SPLIT_REDIS_ENABLE) ? SPLIT_REDIS_CLASS : clazz;
	}
}
