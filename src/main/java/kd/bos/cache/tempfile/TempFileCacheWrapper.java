/*
 * Wraps one default temp file cache and routes each request to a backend chosen by a config key.
 * Saves and output streams always go to the default cache. Reads, existence checks, removals and
 * downloads parse the config key from the URL or request and pick a DISK, REDIS, FILE_SERVER or
 * MOCK cache. Those caches are built by reflection on first use and kept in a shared concurrent
 * map. Zipping several URLs stages an archive on local disk, uploads it through the default cache
 * and then deletes it.
 */
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.tempfile.extesion.TempFileCacheExtHandlerFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;

import org.apache.tools.zip.ZipOutputStream;

public class TempFileCacheWrapper extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {
	private static final Log LOGGER = LogFactory.getLog(TempFileCacheWrapper.class);
	/**
	 * Local staging directory under the JVM temp dir, where compress writes archives before
	 * upload.
	 */
	private static String zipTempDir = SystemProperties.get("java.io.tmpdir") + "/ierpupload";
	/**
	 * Default cache: every save, newOutput, type and supportTempToData call goes here, and the
	 * routed methods fall back to it when no typed cache is found.
	 */
	private TempFileCache tempFileCache;
	/**
	 * One instance per type, filled lazily; a failed creation is not stored, so the next call for
	 * that type tries again.
	 */
	private final Map<TempFileCacheType, TempFileCache> tempFileCacheMap = new ConcurrentHashMap<>();

	/**
	 * All three redis keys map to REDIS, so they share one cached instance.
	 */
	public static final String CONFIG_KEY_REDIS_1 = "tempfile.redis";
	public static final String CONFIG_KEY_REDIS_2 = "redis.serversForCache";

	public static final String CONFIG_KEY_REDIS_3 = "redis.serversForCache.tempfile";
	public static final String CONFIG_KEY_DISK = "tempfile.disk";

	public static final String CONFIG_KEY_FILE_SERVER = "tempfile.fileserver";

	public static final String CONFIG_KEY_MOCK = "tempfile.mock";

	private TempFileCacheWrapper() {
	}

	public TempFileCacheWrapper(TempFileCache tempFileCache) {
		this.tempFileCache = tempFileCache;
	}

	/**
	 * Builds the class named by the type's getClazz through its no-arg constructor; on failure the
	 * later name checks cannot match, so the result is null.
	 */
	private TempFileCache createTempFileCache(TempFileCacheType type) {
		if (TempFileCacheType.DISK.getName().equals(type.getName())) {
			try {
				return (TempFileCache) Class.forName(TempFileCacheType.DISK.getClazz()).newInstance();
			} catch (Exception e) {
				LOGGER.warn("create disk tempFile failed", e);
			}
		}
		if (TempFileCacheType.REDIS.getName().equals(type.getName())) {
			try {
				return (TempFileCache) Class.forName(TempFileCacheType.REDIS.getClazz()).newInstance();
			} catch (Exception e) {
				LOGGER.warn("create redis tempFile failed", e);
			}
		}
		if (TempFileCacheType.FILE_SERVER.getName().equals(type.getName())) {
			try {
				return (TempFileCache) Class.forName(TempFileCacheType.FILE_SERVER.getClazz()).newInstance();
			} catch (Exception e) {
				LOGGER.warn("create fileserver tempFile failed", e);
			}
		}
		if (TempFileCacheType.MOCK.getName().equals(type.getName())) {
			try {
				return (TempFileCache) Class.forName(TempFileCacheType.MOCK.getClazz()).newInstance();
			} catch (Exception e) {
				LOGGER.warn("create mock tempFile failed", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Example: "redis.serversForCache" resolves to REDIS. A null or unrecognised key returns the
	 * default cache without touching the map.
	 */
	TempFileCache getTempFileCache(String configKey) {
		TempFileCacheType type;
		if (CONFIG_KEY_FILE_SERVER.equals(configKey)) {
			type = TempFileCacheType.FILE_SERVER;
		} else if (CONFIG_KEY_DISK.equals(configKey)) {
			type = TempFileCacheType.DISK;
		} else if (CONFIG_KEY_REDIS_1.equals(configKey) || CONFIG_KEY_REDIS_2.equals(configKey)
				|| CONFIG_KEY_REDIS_3.equals(configKey)) {
			type = TempFileCacheType.REDIS;
		} else if (CONFIG_KEY_MOCK.equals(configKey)) {
			type = TempFileCacheType.MOCK;
		} else {
			return this.tempFileCache;
		}
		// The lookup and the put are separate steps, so concurrent first calls may each create an
		// instance; the map keeps the last one put.
		TempFileCache tempFileCache = this.tempFileCacheMap.get(type);
		if (tempFileCache == null) {
			tempFileCache = createTempFileCache(type);
			if (tempFileCache != null) {
				this.tempFileCacheMap.put(type, tempFileCache);
			}
		}
		return tempFileCache;
	}

	public String saveAsUrl(String filename, InputStream in, int timeout) {
		return this.tempFileCache.saveAsUrl(filename, in, timeout);
	}

	public String saveAsUrl(String filename, byte[] bytes, int timeout) {
		return this.tempFileCache.saveAsUrl(filename, bytes, timeout);
	}

	public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		return this.tempFileCache.saveAsFullUrl(filename, in, timeout);
	}

	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		return this.tempFileCache.saveAsFullUrl(filename, bytes, timeout);
	}

	public Map<String, String> save(String filename, InputStream in, int timeout) {
		return this.tempFileCache.save(filename, in, timeout);
	}

	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		return this.tempFileCache.save(filename, bytes, timeout);
	}

	/**
	 * The config key travels inside the URL; a null cache means creation failed, and the default
	 * cache then handles the URL.
	 */
	public InputStream getInputStream(String url) {
		Map<String, String> m = parseUrl(url);
		String configKey = decodeConfigKey(m.get("configKey"));
		TempFileCache cache = getTempFileCache(configKey);
		return cache == null ? this.tempFileCache.getInputStream(url) : cache.getInputStream(url);
	}

	public boolean exists(String url) {
		Map<String, String> m = parseUrl(url);
		String configKey = decodeConfigKey(m.get("configKey"));
		TempFileCache cache = getTempFileCache(configKey);
		return (cache == null) ? this.tempFileCache.exists(url) : cache.exists(url);
	}

	public void remove(String url) {
		Map<String, String> m = parseUrl(url);
		String configKey = decodeConfigKey(m.get("configKey"));
		TempFileCache cache = getTempFileCache(configKey);
		if (cache == null) {
			this.tempFileCache.remove(url);
		} else {
			cache.remove(url);
		}
	}

	public TempFileOutput newOutput(String filename, int timeout) {
		return this.tempFileCache.newOutput(filename, timeout);
	}

	/**
	 * Same behaviour as compress.
	 */
	public String filesZip(String zipName, String[] urls, int timeout) {
		return compress(zipName, urls, timeout);
	}

	/**
	 * Stages the zip locally, uploads it under zipName through the default cache, and removes the
	 * staging file on both paths.
	 */
	public String compress(String zipName, String[] urls, int timeout) {
		String zipFilePath = FileUtils.checkFileUrl(getZipFilePath(null));
		try {
			filesZipToTempdir(urls, zipFilePath);
		} catch (RuntimeException e) {
			// saveAndDelZipFile is not reached, so the partly written zip is deleted here.
			new File(zipFilePath).delete();
			throw e;
		}
		return saveAndDelZipFile(zipName, timeout, zipFilePath);
	}

	/**
	 * Creates the directory when needed; a null fileName yields a fresh id plus ".zip", which is
	 * the only form compress uses.
	 */
	private String getZipFilePath(String fileName) {
		Path tempDir = Paths.get(zipTempDir);
		if (!tempDir.toFile().exists()) {
			try {
				Files.createDirectories(tempDir);
			} catch (Exception ex) {
				throw new KDException(ex, BosErrorCode.createDirectoryFailed, "can't create directory, path:'" + zipTempDir + "'");
			}
		}
		if (fileName != null)
			return zipTempDir + "/" + fileName;
		String id = createId();
		return zipTempDir + "/" + id + ".zip";
	}

	/**
	 * Each URL is resolved by its parsed id and config key through get, and the entry is named
	 * after the content's filename. One missing content aborts the whole archive, and any
	 * IOException is rethrown as uploadFailed.
	 */
	private void filesZipToTempdir(String[] urls, String zipFileUrl) {
		File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
		try (OutputStream out = new FileOutputStream(zipFile);
				ZipOutputStream zos = new ZipOutputStream(out)) {
			for (String url : urls) {
				Map<String, String> m = parseUrl(url);
				String urlId = m.get("id");
				// The configKey is decoded as in the single-file methods.
				String urlConfigKey = decodeConfigKey(m.get("configKey"));
				TempFileCacheDownloadable.Content content = get(urlConfigKey, urlId);
				if (content == null)
					throw new KDException(BosErrorCode.downloadFailed, "url: " + url);
				// Each source stream is closed after its entry is written and before the next URL
				// is fetched.
				try (InputStream in = content.getInputStream()) {
					doZip(in, zos, content.getFilename());
				}
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
	}

	/**
	 * The finally block deletes the staging file whether or not the upload succeeded; a failed
	 * delete is only logged.
	 */
	private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
		File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
		try (InputStream zipIn = new FileInputStream(zipFile)) {
			return saveAsUrl(zipName, zipIn, timeout);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "save temp zip failed");
		} finally {
			if (!zipFile.delete())
				LOGGER.warn("Delete temp file failed: " + zipFile.getAbsolutePath());
		}
	}

	/**
	 * The chosen cache must implement TempFileCacheDownloadable, and so must the default cache
	 * when it is used as the fallback.
	 */
	public TempFileCacheDownloadable.Content download(HttpServletRequest request) {
		String configKey = decodeConfigKey(request.getParameter("configKey"));
		TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) getTempFileCache(configKey);
		if (downloadable == null)
			return ((TempFileCacheDownloadable) this.tempFileCache).download(request);
		return downloadable.download(request);
	}

	public TempFileCacheDownloadable.Content download(Map<String, String> params) {
		String configKey = decodeConfigKey(params.get("configKey"));
		TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) getTempFileCache(configKey);
		if (downloadable == null)
			return ((TempFileCacheDownloadable) this.tempFileCache).download(params);
		return downloadable.download(params);
	}

	/**
	 * The config key is passed unchanged to the chosen cache, which may use it again.
	 */
	public TempFileCacheDownloadable.Content get(String configKey, String id) {
		TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) getTempFileCache(configKey);
		if (downloadable == null)
			return ((TempFileCacheDownloadable) this.tempFileCache).get(configKey, id);
		return downloadable.get(configKey, id);
	}

	public String type() {
		return this.tempFileCache.type();
	}

	public boolean supportTempToData(String tempFileUrl) {
		return this.tempFileCache.supportTempToData(tempFileUrl);
	}

	/**
	 * Mock is allowed only when the attach file service extension, tenant file encryption and the
	 * temp file extension are all disabled.
	 */
	public boolean supportMock() {
		boolean isFileServiceExtensionEnable = FileServiceExtFactory.hasAttachFileServiceExt();
		boolean isFileEncryptEnable = FileServiceTenantConfig.FILE_SECURITY_ENCRYPT_ENABLE.getBooleanTenant();
		boolean isTempFileExtEnable = TempFileCacheExtHandlerFactory.hasTempFileExtension();
		return !isFileServiceExtensionEnable && !isFileEncryptEnable && !isTempFileExtEnable;
	}
}
