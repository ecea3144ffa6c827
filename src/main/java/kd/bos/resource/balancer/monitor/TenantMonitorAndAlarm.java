/*
 * Starts the periodic tenant metrics reporter if it is enabled, and starts or stops it whenever
 * the enable setting changes.
 */
package kd.bos.resource.balancer.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.resource.balancer.Configs;
import kd.bos.util.ConfigurationUtil;

/**
 * 租户资源监控指标上报及告警
 */
public class TenantMonitorAndAlarm {

	public static void init() {
		if (Configs.isMetricsReporterEnable()) {
			TenantMonitorReporter.getInstance().start(Configs.getMetricsReporterInterval(), TimeUnit.SECONDS);
		}
		// The listener ignores newValue and rereads Configs. Because start returns early while a
		// task is scheduled, a changed interval takes effect only after a stop and a new start.
		ConfigurationUtil.observeChange(Configs.METRICS_REPORTER_ENABLE,
				(key, newValue) -> {
					if (Configs.isMetricsReporterEnable()) {
						TenantMonitorReporter.getInstance().start(Configs.getMetricsReporterInterval(), TimeUnit.SECONDS);
					} else {
						TenantMonitorReporter.getInstance().stop();
					}
				});
	}
}
