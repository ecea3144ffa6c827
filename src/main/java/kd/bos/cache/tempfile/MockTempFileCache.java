/*
 * Serves temporary files whose ids map, in a shared distributed cache, to paths in the attachment
 * file service, and builds zip archives from such files. Reads take an id from a URL, map or
 * request, resolve the stored path in get, and return the content with a size and a file name,
 * while exists and remove touch only the cache entry. Archives are written to a local directory,
 * handed to the temp file cache that the common cache factory supplies, and then deleted locally.
 * Writes go through an inner output that buffers bytes in memory and delegates its save to that
 * same factory cache.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipOutputStream;

/**
 * getInputStream and both download overloads all resolve their content through get.
 */
public class MockTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

	private static final Log LOGGER = LogFactory.getLog(MockTempFileCache.class);
    /**
     * Holds the per-read local copies made in get, apart from ZIP_TEMP_DIR, which holds the
     * archives built by compress.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	private static final String PREFIX_URL = "url: ";
    private static final String ZIP_TEMP_DIR = SystemProperties.get("java.io.tmpdir") + "/ierpupload";

	private final FileService fileService = FileServiceFactory.getAttachmentFileService();
	/**
	 * Static, so every instance shares it; each entry maps a file id to the file service path that
	 * get resolves.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	/**
	 * All six direct save and saveAsUrl variants throw UnsupportedOperationException; content is
	 * stored through newOutput instead.
	 */
	@Override
	public String saveAsUrl(String filename, InputStream in, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String saveAsUrl(String filename, byte[] bytes, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, String> save(String filename, InputStream in, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getInputStream(String url) {
		try {

			// When get returns null, the getInputStream call fails, and that failure is wrapped
			// like any other as downloadFailed.
			Map<String, String> m = parseUrl(url);
			String id = m.get("id");
			String configKey = m.get("configKey");
			configKey = decodeConfigKey(configKey);
			return get(configKey,id).getInputStream();

		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL+url, e);
		}
	}

	@Override
	public boolean exists(String url) {
		try {
			Map<String, String> m = parseUrl(url);
			String id = m.get("id");
			// Only the cache entry is checked, so an id whose file is gone from the file service
			// still counts as existing, although get would return null for it.
			return cache.contains(id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.fileIsExistFailed, PREFIX_URL+url, e);
		}
	}

	@Override
	public void remove(String url) {
		try {
			Map<String, String> m = parseUrl(url);
			String id = m.get("id");
			// Drops only the id-to-path mapping; this call does not delete the stored file.
			cache.remove(id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL+url, e);
		}
	}

	@Override
	public TempFileOutput newOutput(String filename, int timeout) {
		// The constructor passes the timeout through checkTimeout before keeping it.
		return new MockTempFileOutput(filename, timeout);
	}
	/**
	 *  压缩文件
	 *  @param zipName 压缩文件名称
	 * @param urls 待压缩的文件临时地址
	 * @param timeout 压缩文件过期时间
	 * @return 压缩文件临时地址
	 * */
	@Deprecated
	public String filesZip(String zipName, String[] urls, int timeout) {
		return compress(zipName,urls,timeout);
	}

	/**
	 * 压缩文件
	 * @param zipName 压缩文件名称
	 * @param urls 待压缩的文件临时地址
	 * @param timeout 压缩文件过期时间
	 * @return 压缩文件临时地址
	 * */
	public String compress(String zipName, String[] urls, int timeout) {
		// A null name makes getZipFilePath generate a fresh id, so concurrent compress calls do
		// not share a local file.
		String zipFilePath= getZipFilePath(null);
		zipFilePath =FileUtils.checkFileUrl(zipFilePath);
		try {
			filesZipToTempdir(urls,zipFilePath);
		} catch (RuntimeException e) {
			// saveAndDelZipFile is not reached, so the partly written zip is deleted here.
			new java.io.File(zipFilePath).delete();
			throw e;
		}
		// Reached only after the archive is complete; the saved copy is uploaded and the local
		// file removed.
		return saveAndDelZipFile(zipName, timeout, zipFilePath);
	}

	private String getZipFilePath(String fileName) {
		Path tempDir = Paths.get(ZIP_TEMP_DIR);
		// The directory is created on first use; a failure becomes a createDirectoryFailed
		// KDException.
		if (!tempDir.toFile().exists()){
			try {
				Files.createDirectories(tempDir);
			}catch (Exception ex){
				throw new KDException(ex,BosErrorCode.createDirectoryFailed,"can't create directory, path:'" + ZIP_TEMP_DIR + "'");
			}
		}
		if (fileName != null) {
			return ZIP_TEMP_DIR + "/" + fileName;
		}
		// For example, an id of abc gives ZIP_TEMP_DIR + "/abc.zip".
		String id = createId();
		return ZIP_TEMP_DIR + "/" + id + ".zip";
	}

	private void filesZipToTempdir(String[] urls, String zipFilePath){
		java.io.File zipFile = new java.io.File(FileUtils.checkFileUrl(zipFilePath));
		try (OutputStream out = Files.newOutputStream(zipFile.toPath());
			 ZipOutputStream zos = new ZipOutputStream(out)){
			// Entries are added in the order of urls; configKey is passed to get as parsed,
			// without decodeConfigKey.
			for (String url : urls) {
				Map<String, String> m = parseUrl(url);
				String urlId = m.get("id");
				String urlConfigKey = m.get("configKey");

				TempFileCacheDownloadable.Content content = get(urlConfigKey,urlId);
				// One missing file aborts the whole archive, and compress then deletes the partial
				// zip.
				if (content == null) {
					throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL+url);
				}
				// Each source stream is closed as soon as its entry is written, so only one is
				// open at a time.
				try (InputStream in = content.getInputStream()) {
					doZip(in, zos,content.getFilename());
				}
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "filesZipToTempdir failed.");
		}
	}

	private String saveAndDelZipFile( String zipName, int timeout,String zipFileUrl) {
		java.io.File file = new java.io.File(FileUtils.checkFileUrl(zipFileUrl));
		String savedUrl;
		try (InputStream zipIn = new FileInputStream(file)){
			savedUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
					   				.saveAsUrl(zipName, zipIn , timeout);
		} catch (FileNotFoundException e ){
			throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by mock upload failed.");
		} catch (IOException e) {
			throw new KDException(BosErrorCode.uploadFailed ,"temp file " + zipFileUrl +"not found.");
		} finally{
			// Runs whether the upload succeeded or failed, so a failed delete is only logged and
			// never hides the result.
			if (!file.delete()){
				LOGGER.warn("delete zipFile failed after compress temp file"+file.getAbsolutePath());
			}
		}
		return savedUrl;
	}

	@Override
	public TempFileCacheDownloadable.Content download(HttpServletRequest request) {
		String id = request.getParameter("id");
		String configKey = request.getParameter("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey,id);
	}

	@Override
	public TempFileCacheDownloadable.Content download(Map<String, String> m) {
		String id = m.get("id");
		String configKey = m.get("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey,id);
	}

	@Override
	public TempFileCacheDownloadable.Content get(String configKey, String id) {

		// An unknown id gives null rather than an exception; filesZipToTempdir turns that null
		// into a downloadFailed error.
		String path = cache.get(id);
		if (path == null) {
			return null;
		}

		try {
			if (!fileService.exists(path)) {
				return null;
			}
			String realPath = fileService.getFileServiceExt().getRealPath(path);
			// For example, a real path of a/b/report.xlsx gives report.xlsx, and a path with no
			// slash is kept whole because lastIndexOf returns -1.
			String fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
			InputStream inputStream = fileService.getInputStream(path);
			int fileSize;

			try {
				long sizeFromFileServer;
				// With an attachment extension, decryption, tenant encryption or a non-default
				// storage class, the size is not asked of the file service; the bytes are copied
				// and counted instead.
				if (FileServiceExtFactory.hasAttachFileServiceExt()
						|| FileServiceConfig.FILE_SECURITY_DECRYPT_ENABLE.getBoolean()
						|| FileServiceTenantConfig.FILE_SECURITY_ENCRYPT_ENABLE.getBooleanTenant()
						|| !FileServiceFactory.isDefaultAttachmentFileStorageClass()) {
					String localTempPath = FileUtils.checkFileUrl(TEMP_DIR + "/MOCK-"
							+ UUID.randomUUID().toString().replace("-", ""));
					try (OutputStream out = Files.newOutputStream(Paths.get(localTempPath));
							InputStream in = inputStream) {
						sizeFromFileServer = IOUtils.copyLarge(in, out);
					} catch (IOException e) {
						// A copy that fails partway leaves no local file behind.
						Files.deleteIfExists(Paths.get(localTempPath));
						throw e;
					}
					// The file service stream is already closed by the copy, so reads switch to
					// the local copy, which is removed when this stream closes.
					inputStream = new FilterInputStream(Files.newInputStream(Paths.get(localTempPath))) {
						private boolean closed = false;
						@Override
						public void close() throws IOException {
							// The flag makes close run only once, so closing a second time neither
							// closes the stream again nor repeats the delete.
							if (!closed) {
								closed = true;
								try {
									super.close();
								} finally {
									Files.deleteIfExists(Paths.get(localTempPath));
								}
							}
						}
					};
				} else {
					sizeFromFileServer = fileService.getFileSize(path);
				}
				// Clamped to fit the int size field; a 3,000,000,000 byte file gives 2147483647.
				fileSize = sizeFromFileServer > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)sizeFromFileServer;
			} catch (Exception ex) {
                LOGGER.error("get FileSize from fileServer failed",ex);
                // Falls back to available() on whichever stream inputStream refers to at the time
                // of the failure.
                fileSize = inputStream.available();
			}
			return new TempFileCacheDownloadable.Content(fileSize, new TempFileInputStream(inputStream,
					fileSize), fileName);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL+path, e);
		}
	}

	@Override
	public String type() {
		return TempFileCacheType.MOCK.getName();
	}

	class MockTempFileOutput implements TempFileOutput {

		/**
		 * The whole content stays in memory until saveAsUrl copies it out.
		 */
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
        private String filename;
        private int timeout;
        /**
         * Running total of the bytes accepted across all write calls, which checkMaxsize compares
         * to the limit.
         */
        private int bytelen = 0;

        public MockTempFileOutput(String filename, int timeout) {
            timeout = checkTimeout(timeout);
            this.filename = filename;
            this.timeout = timeout;
		}

		@Deprecated
		public String flush() {
			return saveAsUrl();
		}

		public void write(final byte[] bytes) {

			try {
                // The chunk is counted before the check, so the limit applies to the total
                // including this chunk; for example, after 900 bytes, a 200 byte write is checked
                // as 1100.
                bytelen += bytes.length;
                checkMaxsize(filename, bytelen);
                out.write(bytes);
			}
			catch (IOException e) {
				throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by mock upload failed.");
			}
			finally {
				try {
					// Closing a ByteArrayOutputStream has no effect, so later writes still append
					// to the buffer.
					out.close();
				}
				catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}

		/**
		 * @param b 二进制数组
		 * @param off 起始索引
		 * @param len 长度
		 * @deprecated
		 */
		@Deprecated
		public void write(byte[] b, int off, int len) {
            try {
                bytelen += len;
                checkMaxsize(filename, bytelen);
                out.write(b, off, len);
            } finally {
                try {
                    out.close();
                }
                catch (IOException e) {
                    LOGGER.error(e);
                }
            }
		}

		public String saveAsUrl() {
            try {
                // Takes a snapshot of the buffer as it is now; bytes written later are not part of
                // this save.
                InputStream in = ByteSource.wrap(out.toByteArray()).openBufferedStream();
                return CacheFactory.getCommonCacheFactory().getTempFileCache()
                	.saveAsUrl(filename, in, timeout);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by mock upload failed.");
            }
        }
	}
}
