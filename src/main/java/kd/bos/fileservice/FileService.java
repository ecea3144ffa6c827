/*
 * Stores files by path on a file server. upload returns one path per item in input order, and
 * those paths feed exists, getFileSize, getInputStream and delete; two flags report temp-file
 * support.
 */
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.List;

import kd.bos.fileservice.extension.FileServiceExt;

/**
 * 文件服务：文件按路径保存在文件服务器上
 */
public interface FileService {

	/**
	 * 文件服务器的地址；无法得到时抛出异常
	 */
	String getHttpUrlPrefix();

	/**
	 * 是否支持临时文件
	 */
	boolean supportTempfile();

	/**
	 * 是否支持把临时文件转为持久文件
	 */
	boolean supportTempTransToPersist();

	/**
	 * 按顺序上传文件
	 *
	 * @return 每个文件在文件服务器上的路径，顺序同files
	 */
	List<String> upload(FileItem[] files);

	boolean exists(String path);

	long getFileSize(String path);

	InputStream getInputStream(String path);

	void delete(String path);

	FileServiceExt getFileServiceExt();
}
