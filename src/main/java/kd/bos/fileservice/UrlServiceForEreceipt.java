/*
 * Builds the full URL of an e-receipt file by joining the configured server and the path with
 * exactly one slash.
 */
package kd.bos.fileservice;

import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 电子回单的地址：电子回单文件服务器（配置项 ereceipt.fileserver）上的路径，未配置时为附件地址
 */
public class UrlServiceForEreceipt {

	public static final String ERECEIPT_FILESERVER = "ereceipt.fileserver";

	private UrlServiceForEreceipt() {
	}

	public static String getEreceiptFullUrl(String path) {
		String server = System.getProperty(ERECEIPT_FILESERVER);
		if (StringUtils.isEmpty(server)) {
			return UrlService.getAttachmentFullUrl(path);
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// For example, server "srv/files" and path "/a.pdf" give "srv/files/a.pdf"; the path must
		// be non-null once a server is set.
		return (server.endsWith("/") ? server : server + "/") + path;
	}
}
