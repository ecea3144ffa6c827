package kd.bos.fileservice.extension;

/**
 * 附件文件服务的扩展
 */
public interface FileServiceExt {

	/**
	 * 文件在存储中的真实路径，最后一段为文件名
	 */
	String getRealPath(String path);
}
