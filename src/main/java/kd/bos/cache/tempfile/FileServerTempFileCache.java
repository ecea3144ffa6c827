/*
 * Stores temporary files on a file server as pairs: a data file with the content and a metadata
 * file holding the original file name, both under a path built from the expiry hour, tenant,
 * account and an optional customized directory. The uploaded data path becomes the id that is
 * placed in URLs or maps, and reads, existence checks and deletes all parse that id back out and
 * derive the metadata path from it. Compression pulls each URL's content into a local zip under
 * the JVM temp directory, uploads that zip as a new temporary file and then deletes the local
 * copy. The constructor probes the server and records, in a static flag shared by all instances,
 * whether temp-to-persist transfer is available; supportTempToData reads that flag. The inner
 * output class buffers bytes in memory until its saveAsUrl uploads them through the same save
 * path.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.tempfile.extesion.TempFileCacheExtHandlerFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.impl.TempFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.resource.Resources;

import org.apache.tools.zip.ZipOutputStream;

/**
 * 文件服务器临时文件缓存
 *
 */
public class FileServerTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

	private final static String CONFIG_KEY = "tempfile.fileserver";
	private final static String TEMPFILE = "tempfile";
	/**
	 * Local staging directory for zips built by compress; getZipFilePath creates it on first use.
	 */
	private final static String ZIP_TEMP_DIR = SystemProperties.get("java.io.tmpdir") + "/ierpupload";
	private static final String PREFIX_URL = "url: ";
	/**
	 * Fills in the root, the expiry hour, tenant, account and file name; PATH_PATTERN1 leaves out
	 * the file name so that a customized directory can be inserted before it.
	 */
	private static final String PATH_PATTERN = "/%s/%s/%s/%s/%s";
	private static final String PATH_PATTERN1 = "/%s/%s/%s/%s";

	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36";

	private static final Log LOGGER = LogFactory.getLog(FileServerTempFileCache.class);
	/**
	 * A data file and its metadata file share one generated id and differ only in this suffix,
	 * which is how getMetaFilePath and deleteInFileServer find one from the other.
	 */
	private static final String dataFileSuffix = ".tmpdata";
	private static final String metaFileSuffix = ".tmpmeta";
	private final FileService tempfileService = new TempFileService();

	/**
	 * Set to true by any constructor whose server reports temp-to-persist support, and never reset
	 * to false here, so it reflects the last such probe across all instances.
	 */
	private static boolean isSupportTempTrans = false;
	private static String TEMP_TRANSTO_PERSIST_ENABLE = "fileserver.support.temptrans";

	public FileServerTempFileCache() throws InterruptedException {
		super();
		 try {
             // The call is made only as a startup probe; any failure turns into a
             // RuntimeException, so no instance exists without a reachable server.
             tempfileService.getHttpUrlPrefix();
         } catch (Exception e) {
        	 // 启动探测
        	 throw new RuntimeException("Try the test, result:" + e.getMessage(), e);
         }
		if (!tempfileService.supportTempfile()) {
			throw new IllegalStateException(
					"Current file server can not support temporary files. Please check the version and running status of the file server. Supported in version V5.0 and above.");
		}
		if(tempfileService.supportTempTransToPersist()){
			LOGGER.info("Current file server  support temporary trans to persist.");
			FileServerTempFileCache.isSupportTempTrans = true;
		}
	}

	@Override
	public String saveAsUrl(String filename, InputStream in, int timeout) {
		// The timeout is normalised before it decides the expiry directory, and checkFile may
		// return a different stream, which is why `in` is reassigned.
		timeout = checkTimeout(timeout);
		in = checkFile(in, filename);
		String dataFilePath;
		try {
			dataFilePath = saveInFileServer(filename, in, timeout);
			// The returned data file path is the id that makeUrl embeds under CONFIG_KEY, so later
			// calls can parse it back out.
			return makeUrl(CONFIG_KEY, dataFilePath);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
		}
	}

	@Override
	public String saveAsUrl(String filename, byte[] bytes, int timeout) {
		InputStream in;
		try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "tempfile bytes to stream failed.");
		}
		return saveAsUrl(filename, in, timeout);
	}

	@Override
	public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		String url = saveAsUrl(filename, in, timeout);
		// getUrlPrefix throws outside a web request, so this overload works only while a request
		// context with a client path is present.
		return getUrlPrefix() + url;
	}

	@Override
	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		String url = saveAsUrl(filename, bytes, timeout);
		return getUrlPrefix() + url;
	}

	@Override
	public Map<String, String> save(String filename, InputStream in, int timeout) {
		timeout = checkTimeout(timeout);

		in = checkFile(in, filename);
		String dataFilePath;
		try {
			dataFilePath = saveInFileServer(filename, in, timeout);
			// Returns the same configKey/id pair that saveAsUrl would encode into a URL.
			Map<String, String> items = new HashMap<>();
			items.put("configKey", CONFIG_KEY);
			items.put("id", dataFilePath);
			return items;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
		}
	}

	@Override
	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		InputStream in;
		try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "tempfile bytes to stream failed.");
		}
		return save(filename, in, timeout);
	}

	@Override
	public InputStream getInputStream(String url) {
		Map<String, String> urlParams;
		try {
			urlParams = parseUrl(url);
			String id = urlParams.get("id");
			String configKey = urlParams.get("configKey");
			configKey = decodeConfigKey(configKey);
			// get ignores configKey and looks only at the id. A missing file makes get return
			// null, and the resulting exception is reported here as downloadFailed.
			return get(configKey, id).getInputStream();
		} catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
		}
	}

	@Override
	public boolean exists(String url) {
		Map<String, String> urlParams;
		try {
			urlParams = parseUrl(url);
			String id = urlParams.get("id");
			// Only the id is used; the configKey in the URL is not checked.
			return existInFileServer(id);

		} catch (Exception e) {
            throw new KDException(BosErrorCode.fileIsExistFailed, PREFIX_URL + url, e);
		}
	}

	private boolean existInFileServer(String dataFilePath) {
		checkRelativeSegments(dataFilePath);
		return tempfileService.exists(dataFilePath);
	}

	private static void checkRelativeSegments(String filePath) {
		if (filePath == null) {
			return;
		}
		// Splits on both slash and backslash, so "/tempfile/x/../y.tmpdata" or "a\\..\\b" is
		// rejected before any server call. A null path passes through unchecked.
		for (String segment : filePath.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException("invalid tempfile path: " + filePath);
			}
		}
	}

	/**
	 * 文件存储一定包括两部分： 1、存储文件本身内容； 2、存储文件对应的元数据信息，暂时只有文件名称。
	 * 因此，会对文件本身创建两种数据：数据文件和元数据文件。两者在存储前，先生成一个Id，通过该id在文件名称中区分文件本身和元数据。
	 * 
	 * @param fileName
	 *            文件名称
	 * @param inputStream
	 *            输入流
	 * @param timeout
	 *            超时时间，单位：秒
	 * @return 数据文件在文件服务器上的标识
	 */
	private String saveInFileServer(String fileName, InputStream inputStream, int timeout) {
		// 根据Id生成数据文件名称（文件内容）；
		// 根据Id生成元数据文件（文件名称）；
		String id = createId();
		String dataFileName = id + dataFileSuffix;
		String customizedPath = this.extractCustomizedFilePath(fileName);
		// Example: id "abc" with customized path "/r/q/" gives
		// "/tempfile/<hour>/<tenant>/<account>/r/q/abc.tmpdata".
		String dataFilePath = createPath(dataFileName, timeout, customizedPath);
		String metaFilePath = getMetaFilePath(dataFilePath);

		// 构造要上传的文件对象
        FileItem dataFileItem = new FileItem(dataFileName, dataFilePath, inputStream);
		// The metadata content is the original file name encoded as UTF-8, which
		// inputStreamToString decodes when the file is read.
		FileItem metaFileItem = new FileItem(id + metaFileSuffix, metaFilePath,
				new ByteArrayInputStream(fileName.getBytes(Charsets.UTF_8)));
		// Both files go up in a single call. At least two returned URLs are required, and the
		// first, taken as the data file's path, becomes the id.
		List<String> uploadUrls = tempfileService.upload(new FileItem[] { dataFileItem, metaFileItem });
		if (uploadUrls == null || uploadUrls.size() <= 1) {
			throw new KDException(BosErrorCode.uploadFailed,
					"the tempFile save to FileServer error! fileName=" + fileName);
		}
		String fileserverId = uploadUrls.get(0);
		// The extension handler sees the original name and the final id before the id is returned
		// to the caller.
		TempFileCacheExtHandlerFactory.createHandler().beforeSave(fileName, fileserverId);
		return fileserverId;
	}

	private void deleteInFileServer(String dataFilePath) {
		checkRelativeSegments(dataFilePath);
		// An id without the ".tmpdata" suffix makes lastIndexOf return -1 and substring throw,
		// which remove reports as deleteFailed.
		String metaFilePath = dataFilePath.substring(0, dataFilePath.lastIndexOf(dataFileSuffix)) + metaFileSuffix;
		tempfileService.delete(dataFilePath);
		tempfileService.delete(metaFilePath);
	}

	private InputStream getInFromFileServer(String filePath) {
		return tempfileService.getInputStream(filePath);
	}

	private Long getFileSizeFromFileServer(String filePath) {
		return tempfileService.getFileSize(filePath);
	}

	private String getMetaFilePath(String dataFilePath) {
		// Replaces only the last suffix occurrence, e.g. "/tempfile/h/t/a/abc.tmpdata" becomes
		// "/tempfile/h/t/a/abc.tmpmeta".
		return dataFilePath.substring(0, dataFilePath.lastIndexOf(dataFileSuffix)) + metaFileSuffix;
	}

	@Override
	public void remove(String url) {
		Map<String, String> urlParams;
		try {
			urlParams = parseUrl(url);
			String id = urlParams.get("id");
			deleteByDataFilePath(id);
		} catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
		}
	}

	private void deleteByDataFilePath(String dataFilePath) {
		deleteInFileServer(dataFilePath);
	}

	@Override
	public TempFileOutput newOutput(String filename, int timeout) {
		return new FileServerTempFileOutput(filename, timeout);
	}

	/**
	 * 打包文件
	 *
	 * @param zipName 打包后的文件名
	 * @param urls    文件URL数组
	 * @param timeout 超时时间（秒）
	 */
	public String compress(String zipName, String[] urls, int timeout) {
		// Passing null yields a random "<id>.zip" name inside the staging directory.
		String zipFilePath = getZipFilePath(null);
		zipFilePath = FileUtils.checkFileUrl(zipFilePath);
		try {
			filesZipToTempdir(urls, zipFilePath);
		} catch (RuntimeException e) {
			// saveAndDelZipFile is not reached, so the partly written zip is deleted here.
			new File(zipFilePath).delete();
			throw e;
		}
		// Uploads the finished zip and removes the local file whether or not the upload succeeds.
		return saveAndDelZipFile(zipName, timeout, zipFilePath);
	}

	private String getZipFilePath(String fileName) {
		Path tempDir = Paths.get(ZIP_TEMP_DIR);
		if (!tempDir.toFile().exists()) {
			try {
				Files.createDirectories(tempDir);
			} catch (Exception ex) {
				throw new KDException(ex, BosErrorCode.createDirectoryFailed,
						"can't create directory, path:'" + ZIP_TEMP_DIR + "'");
			}
		}

		if (fileName != null) {
			return ZIP_TEMP_DIR + "/" + fileName;
		} else {
			// A fresh id per call keeps concurrent compress calls from writing to the same local
			// zip.
			String id = createId();
			return ZIP_TEMP_DIR + "/" + id + ".zip";
		}
	}

	private void filesZipToTempdir(String[] urls, String zipFilePath) {
		File zipFile = new File(FileUtils.checkFileUrl(zipFilePath));
		try (OutputStream out = Files.newOutputStream(zipFile.toPath())) {
			try (ZipOutputStream zos = new ZipOutputStream(out);) {
				// URLs are zipped in order, and a single missing file aborts the whole archive.
				for (String url : urls) {
					Map<String, String> urlParams = parseUrl(url);
					String urlId = urlParams.get("id");
					String urlConfigKey = urlParams.get("configKey");
					Content content = get(urlConfigKey, urlId);
					if (content == null) {
						throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url);
					}
					try (InputStream in = content.getInputStream()) {
						// Each entry is named after the stored original file name and not after
						// the id.
						doZip(in, zos, content.getFilename());
					}
				}
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "filesZipToTempdir failed.");
		}
	}

	/**
	 * 保存并删除打包后的临时文件
	 */
	private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
		File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
		try (InputStream zipIn = new FileInputStream(zipFile)) {
			return saveAsUrl(zipName, zipIn, timeout);
		} catch (FileNotFoundException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
		} catch (IOException e) {
			throw new KDException(BosErrorCode.uploadFailed, "temp file " + zipFileUrl + "not found.");
		} finally {
			// Runs after success and after failure alike, so the staging directory does not keep
			// leftover zips. A failed delete is only logged.
			if (!zipFile.delete()) {
				LOGGER.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
			}
		}
	}

	/**
	 * 打包文件
	 * 
	 * @param zipName
	 *            打包后的文件名
	 * @param urls
	 *            文件URL数组
	 * @param timeout
	 *            超时时间（秒）
	 * @deprecated filesZip方法已经废弃，请使用compress方法。
	 */
	@Deprecated
	public String filesZip(String zipName, String[] urls, int timeout) {
		return this.compress(zipName, urls, timeout);
	}

	@Override
	public Content download(HttpServletRequest request) {
		// The id and configKey come straight from the request parameters, and
		// checkRelativeSegments in get rejects ".." paths.
		String id = request.getParameter("id");
		String configKey = request.getParameter("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey, id);
	}

	@Override
	public Content download(Map<String, String> params) {
		String id = params.get("id");
		String configKey = params.get("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey, id);
	}

	@Override
	public Content get(String configKey, String id) {
		try {
			// Returns null rather than throwing when the data file is absent, which lets
			// filesZipToTempdir report the specific URL.
			if (!existInFileServer(id)) {
				return null;
			}
			String metaFilePath = getMetaFilePath(id);
			// The metadata file is read first so the content carries its original name.
			String fileName = inputStreamToString(getInFromFileServer(metaFilePath));
			InputStream inputStream = getInFromFileServer(id);
			int fileSize;
			try {
				Long sizeFromFileServer = getFileSizeFromFileServer(id);
				// Clamps a long size to int, e.g. 3,000,000,000 bytes is reported as
				// Integer.MAX_VALUE.
				fileSize = sizeFromFileServer > Integer.MAX_VALUE ? Integer.MAX_VALUE : sizeFromFileServer.intValue();
			} catch (Exception e) {
				LOGGER.error("get FileSize from fileServer failed", e);
				// As a fallback, available() gives only the bytes readable without blocking, which
				// can be less than the true size.
				fileSize = inputStream.available();
			}
			return new Content(fileSize, new TempFileInputStream(inputStream, fileSize), fileName);
		} catch (Exception e) {
	        throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + id, e);
		}
	}

	private String createPath(String filename, int timeout, String customizedPath) {
		final RequestContext requestContext = RequestContext.get();
		// Without a request context, as in background jobs, "monitor" stands in for both tenant
		// and account directories.
		String tenantId = requestContext == null ? "monitor" : requestContext.getTenantId();
		String accountId = requestContext == null ? "monitor" : requestContext.getAccountId();

		LocalDateTime now = LocalDateTime.now();
		// Rounds the timeout up to whole hours: 3600 gives 1, 3601 gives 2, and 0 gives 0, which
		// makes the expiry directory the current hour.
		int hour = timeout / 3600 + (timeout % 3600 == 0 ? 0 : 1);

		LocalDateTime expireDate = now.plusHours(hour);
		// Files are grouped by the hour of expiry in yyyyMMddHH form, not by the hour of creation.
		String date = DateTimeFormatter.ofPattern("yyyyMMddHH").format(expireDate);
		if (customizedPath == null || customizedPath.length() == 0) {
			return String.format(PATH_PATTERN, TEMPFILE, date, tenantId, accountId, filename);
		}
		String pathPrefix = String.format(PATH_PATTERN1, TEMPFILE, date, tenantId, accountId);
		// customizedPath always starts and ends with "/", so plain concatenation yields a
		// well-formed path.
		return pathPrefix + customizedPath + filename;
	}

	private String inputStreamToString(InputStream in) {
		if (in == null) {
			return null;
		}
		// Reads the whole stream in 4096-byte chunks and closes it in finally, even when reading
		// fails.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			throw new RuntimeException(Resources.getString("InputStream转换为String错误", "DiskTempFileCache_0", "bos-framework"), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LOGGER.error(e);
			}
		}
		// 元数据文件以UTF-8写入
		return new String(bytes.toByteArray(), Charsets.UTF_8);
	}

	private String getUrlPrefix() {
		RequestContext rc = RequestContext.get();
		// Full URLs need the client context path of the current web request.
		if (rc == null || rc.getClientFullContextPath() == null) {
			throw new KDException(BosErrorCode.storageFileSaveFailed, "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
		}
		return rc.getClientFullContextPath();
	}

	/**
	 * 提取fileName中的文件路径并规范化
	 * 规范化后示例：/asdf/sdf_asdf/
	 */
	private String extractCustomizedFilePath(String customizedFileName) {
		try {
			// Only a slash after the first character counts: "a.txt" and "/a.txt" get no
			// directory, while "r/q/a.txt" gives "/r/q/".
			int index = customizedFileName.lastIndexOf("/");
			String path = "";
			if (index > 0) {
				// just use customizedPath when index > 0, other wise ignore
				path = customizedFileName.substring(0, index);
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				path = path + "/";
			}
			String[] paths = path.split("/");
			// split drops trailing empty strings, so "/r/q/" gives three parts and is kept, while
			// "/a/b/c/" gives four and falls back to "".
			if (paths.length > 3) {
				LOGGER.info("Only three levels of directory customization will be allowed at most.");
				path = "";
			}
			// Any ".." segment drops the customized directory and leaves the file in the default
			// location instead of rejecting the save.
			for (String segment : path.split("[/\\\\]")) {
				if ("..".equals(segment)) {
					LOGGER.info("Relative directory segments are not allowed in customized path.");
					path = "";
					break;
				}
			}
			return path;
		} catch (Throwable e) {
			LOGGER.error("get customized path error", e);
		}
		return "";
	}

	/**
	 * Collects written bytes in memory and uploads them only when saveAsUrl or flush is called.
	 */
	class FileServerTempFileOutput implements TempFileOutput {

		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private String filename;
		private int timeout;
		/**
		 * Running total of bytes accepted so far; checkMaxsize sees the new total before the bytes
		 * are buffered.
		 */
		private int bytelen = 0;

		public FileServerTempFileOutput(String filename, int timeout) {
			timeout = checkTimeout(timeout);
			this.filename = filename;
			this.timeout = timeout;
		}

		@Deprecated
		public String flush() {
			// 直接将缓冲内容保存到文件服务器并返回url
			return saveAsUrl();
		}

		public void write(byte[] bytes) {
			try {
				bytelen += bytes.length;
				checkMaxsize(filename, bytelen);
				out.write(bytes);
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
			} finally {
				try {
					// Closing a ByteArrayOutputStream has no effect, so later writes and
					// toByteArray still work after this close.
					out.close();
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}

		@Deprecated
		public void write(byte[] bytes, int off, int len) {
			try {
				bytelen += len;
				checkMaxsize(filename, bytelen);
				out.write(bytes, off, len);
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}

		public String saveAsUrl() {
			InputStream in;
			try {
				in = ByteSource.wrap(out.toByteArray()).openBufferedStream();
				in = checkFile(in, filename);
				String dataFilePath = saveInFileServer(filename, in, timeout);
				return makeUrl(CONFIG_KEY, dataFilePath);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.uploadFailed, "save tempfile by fileserver upload failed.");
			}

		}
	}

	@Override
	public String type() {
		return TempFileCacheType.FILE_SERVER.getName();
	}

	@Override
	public boolean supportTempToData(String tempFileUrl) {
		// Transfer is on unless the system property is set to something other than "true".
		boolean tempTransEnable = Boolean.parseBoolean(System.getProperty(TEMP_TRANSTO_PERSIST_ENABLE, "true"));
		if (!tempTransEnable) {
			LOGGER.info("supportTempToData, fileserver.support.temptrans is false");
			return false;
		}
		if (!isSupportTempTrans) {
			LOGGER.info("supportTempToData, fileserver is not SupportTempTrans");
			return false;
		}
		Map<String, String> params = parseUrl(tempFileUrl);
		try {
			// If the extension factory class cannot be loaded or called, the exception is caught
			// and transfer is reported as unsupported.
			if (hasFileServiceExt()) {
				LOGGER.info("supportTempToData, hasFileServiceExt");
				return false;
			}
		} catch (Exception e) {
			LOGGER.error("supportTempToData error", e);
			return false;
		}
		// Only URLs issued by this cache, with the same config key, qualify.
		if (!CONFIG_KEY.equals(params.get("configKey"))) {
			LOGGER.info("supportTempToData, configKey is not tempfile.fileserver");
			return false;
		}
		return true;
	}

	private static boolean hasFileServiceExt() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		// Loaded by reflection and invoked as a static method, hence the null target.
		Class<?> extFactory = Class.forName("kd.bos.fileservice.extension.FileServiceExtFactory");
		Method hasAttachFileServiceExt = extFactory.getMethod("hasAttachFileServiceExt");
		return (Boolean) hasAttachFileServiceExt.invoke(null);
	}

}
