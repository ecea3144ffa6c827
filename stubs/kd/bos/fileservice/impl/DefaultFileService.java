/*
 * Every method resolves its path through the file helper, so upload, exists, size, read and delete
 * all act on the same local file; upload creates parent folders and overwrites existing files.
 */
package kd.bos.fileservice.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.util.StringUtils;

/**
 * Stand-in for the file server (not available here): the default attachment and image file service.
 * Files are kept under the local directory of the setting fileserver.local.dir (default
 * java.io.tmpdir/fileserver), each at its path; the server's URL is the setting attachment.fileserver.
 * Temporary and persistent files share this one store.
 */
public class DefaultFileService implements FileService {

	private static final String URL = "attachment.fileserver";
	private static final String LOCAL_DIR = "fileserver.local.dir";

	@Override
	public String getHttpUrlPrefix() {
		String url = System.getProperty(URL);
		if (StringUtils.isEmpty(url)) {
			throw new KDException(BosErrorCode.bOS, "the file server url " + URL + " is not set");
		}
		return url;
	}

	@Override
	public boolean supportTempfile() {
		return true;
	}

	@Override
	public boolean supportTempTransToPersist() {
		return true;
	}

	@Override
	public List<String> upload(FileItem[] files) {
		List<String> paths = new ArrayList<>(files.length);
		for (FileItem item : files) {
			File file = file(item.getPath());
			try (InputStream in = item.getInputStream()) {
				file.getParentFile().mkdirs();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.uploadFailed, item.getPath());
			}
			paths.add(item.getPath());
		}
		return paths;
	}

	@Override
	public boolean exists(String path) {
		return file(path).isFile();
	}

	@Override
	public long getFileSize(String path) {
		return file(path).length();
	}

	@Override
	public InputStream getInputStream(String path) {
		try {
			return new FileInputStream(file(path));
		} catch (FileNotFoundException e) {
			throw new KDException(e, BosErrorCode.downloadFailed, path);
		}
	}

	@Override
	public void delete(String path) {
		file(path).delete();
	}

	@Override
	public FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getAttachFileServiceExt();
	}

	private static File file(String path) {
		String dir = System.getProperty(LOCAL_DIR, System.getProperty("java.io.tmpdir") + "/fileserver");
		return new File(dir, path);
	}
}
