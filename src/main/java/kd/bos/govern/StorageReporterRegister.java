/*
 * Writes one record into a daily metrics index.
 */
package kd.bos.govern;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.govern.storage.MetricsStore;

/**
 * 指标存储上报
 */
public class StorageReporterRegister {

	private StorageReporterRegister() {
	}

	/**
	 * 存入指标存储中按天划分的索引：前缀+yyyyMMdd
	 */
	public static void esReporter(ExtensionGovernPoJo pojo) {
		// A new SimpleDateFormat is made per call because it is not thread-safe; the date is in
		// the default time zone.
		String index = pojo.getIndexPrefix() + new SimpleDateFormat("yyyyMMdd").format(new Date());
		MetricsStore.index(index, pojo.data2map());
	}
}
