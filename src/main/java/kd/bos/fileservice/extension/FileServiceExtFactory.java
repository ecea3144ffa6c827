/*
 * Returns the configured attachment extension, or an identity extension when the property is unset
 * or empty.
 */
package kd.bos.fileservice.extension;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

/**
 * 附件文件服务扩展的工厂：扩展的实现类由配置项 fileserver.attachment.extension.class 指定，
 * 未配置时真实路径即路径本身
 */
public class FileServiceExtFactory {

	private static final String EXTENSION_CLASS = "fileserver.attachment.extension.class";
	/**
	 * Identity extension: the real path is the path given.
	 */
	private static final FileServiceExt NONE = path -> path;

	private FileServiceExtFactory() {
	}

	public static boolean hasAttachFileServiceExt() {
		return StringUtils.isNotEmpty(System.getProperty(EXTENSION_CLASS));
	}

	public static FileServiceExt getAttachFileServiceExt() {
		if (!hasAttachFileServiceExt()) {
			return NONE;
		}
		String clazz = System.getProperty(EXTENSION_CLASS);
		try {
			// A new instance is built on each call; a class that cannot be loaded or instantiated
			// surfaces as KDException.
			return (FileServiceExt) Class.forName(clazz).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, clazz);
		}
	}
}
