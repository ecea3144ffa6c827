/*
 * Maps extension names to implementation class names for one interface by reading every registry
 * file on the class path when the factory is created, then builds instances reflectively on
 * request. Factories are cached per interface in a static map, and each factory caches its
 * singletons by name. As a result the registry is read once per interface and a singleton is built
 * once per name.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 扩展工厂：接口的具名实现。
 * 实现登记在类路径的 kd/bos/extension/extensions.properties 中，每行 "接口全名.扩展名=实现类全名"。
 */
public class ExtensionFactory<T> {

	private static final String REGISTRY = "kd/bos/extension/extensions.properties";
	/**
	 * One factory per interface type, shared across threads.
	 */
	private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

	private final Map<String, String> implementations = new ConcurrentHashMap<>();
	private final Map<String, T> singletons = new ConcurrentHashMap<>();

	private ExtensionFactory(Class<T> type) {
		String prefix = type.getName() + ".";
		try {
			Enumeration<URL> urls = ExtensionFactory.class.getClassLoader().getResources(REGISTRY);
			while (urls.hasMoreElements()) {
				Properties p = new Properties();
				try (InputStream in = urls.nextElement().openStream()) {
					p.load(in);
				}
				for (String key : p.stringPropertyNames()) {
					if (key.startsWith(prefix)) {
						// Under interface a.B, the key "a.B.pdf" becomes the name "pdf"; a later
						// registry file with the same key replaces the earlier class name.
						implementations.put(key.substring(prefix.length()), p.getProperty(key).trim());
					}
				}
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, REGISTRY);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		// computeIfAbsent runs the constructor, and with it the registry scan, only on the first
		// request for a type.
		return (ExtensionFactory<T>) factories.computeIfAbsent(type, t -> new ExtensionFactory<>(type));
	}

	public boolean existsExtension(String name) {
		return name != null && implementations.containsKey(name);
	}

	/**
	 * 单例的扩展；未登记的扩展名返回null
	 */
	public T getExtension(String name) {
		return getExtension(name, true);
	}

	/**
	 * @param singleton false时每次创建新实例
	 */
	public T getExtension(String name, boolean singleton) {
		if (!existsExtension(name)) {
			return null;
		}
		// If newInstance throws, nothing is cached, and the next call tries again.
		return singleton ? singletons.computeIfAbsent(name, this::newInstance) : newInstance(name);
	}

	@SuppressWarnings("unchecked")
	private T newInstance(String name) {
		String className = implementations.get(name);
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, className);
		}
	}
}
