/*
 * ConfigurationUtil calls this with the property name and its new value, or with null when the
 * property was cleared.
 */
package kd.bos.util;

/**
 * 配置项变化监听
 */
public interface ConfigurationChangeListener {

	void onChange(Object key, Object newValue);
}
