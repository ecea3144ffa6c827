/*
 * Builds the save hook from a class named in a system property. When the property is unset or
 * empty, it returns a shared hook that does nothing.
 */
package kd.bos.cache.tempfile.extesion;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

/**
 * 临时文件缓存扩展的工厂：扩展的实现类由配置项 tempfile.extension.class 指定，未配置时不做任何处理
 */
public class TempFileCacheExtHandlerFactory {

	private static final String EXTENSION_CLASS = "tempfile.extension.class";
	private static final TempFileCacheExtHandler NONE = (filename, id) -> {
	};

	private TempFileCacheExtHandlerFactory() {
	}

	public static boolean hasTempFileExtension() {
		return StringUtils.isNotEmpty(System.getProperty(EXTENSION_CLASS));
	}

	public static TempFileCacheExtHandler createHandler() {
		if (!hasTempFileExtension()) {
			return NONE;
		}
		String clazz = System.getProperty(EXTENSION_CLASS);
		try {
			// A new instance is created on every call. The class needs a public no-arg
			// constructor. A class that doesn't implement the interface fails with a
			// ClassCastException, which is not wrapped.
			return (TempFileCacheExtHandler) Class.forName(clazz).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, clazz);
		}
	}
}
