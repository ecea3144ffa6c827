/*
 * Picks storage implementations by class name from system properties, falls back to the default
 * file-server class, and reports whether each setting resolves to that default.
 */
package kd.bos.fileservice;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 文件服务的工厂：附件和图片的存储实现类由配置项 attachment.filestorage.class、image.filestorage.class 指定，
 * 默认为文件服务器
 */
public class FileServiceFactory {

	private static final String ATTACHMENT_STORAGE_CLASS = "attachment.filestorage.class";
	private static final String IMAGE_STORAGE_CLASS = "image.filestorage.class";
	private static final String DEFAULT_STORAGE_CLASS = "kd.bos.fileservice.impl.DefaultFileService";

	private FileServiceFactory() {
	}

	public static FileService getAttachmentFileService() {
		String clazz = System.getProperty(ATTACHMENT_STORAGE_CLASS, DEFAULT_STORAGE_CLASS);
		try {
			// The property is read and a new instance is built on every call; the class needs an
			// accessible no-arg constructor.
			return (FileService) Class.forName(clazz).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, clazz);
		}
	}

	public static boolean isDefaultAttachmentFileStorageClass() {
		// Setting the property explicitly to the default class name also counts as default.
		return DEFAULT_STORAGE_CLASS.equals(System.getProperty(ATTACHMENT_STORAGE_CLASS, DEFAULT_STORAGE_CLASS));
	}

	public static boolean isDefaultImageFileStorageClass() {
		return DEFAULT_STORAGE_CLASS.equals(System.getProperty(IMAGE_STORAGE_CLASS, DEFAULT_STORAGE_CLASS));
	}
}
