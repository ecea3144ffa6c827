/*
 * Subclasses supply the index prefix and field map that esReporter stores.
 */
package kd.bos.govern;

import java.util.Map;

/**
 * 上报到指标存储的一条数据：存入以 getIndexPrefix() 开头的索引
 */
public abstract class ExtensionGovernPoJo {

	public abstract String getIndexPrefix();

	public abstract Map<String, Object> data2map();
}
