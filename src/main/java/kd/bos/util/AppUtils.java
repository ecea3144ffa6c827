/*
 * Returns true only for a non-null, non-empty app id array; an empty array counts as not
 * configured.
 */
package kd.bos.util;

/**
 * 应用部署
 */
public class AppUtils {

	private AppUtils() {
	}

	/**
	 * 实例是否单独部署了部分应用：配置了 appIds 的实例只部署这些应用，未配置的部署全部应用
	 */
	public static boolean isDeployAloneApps(String[] deployAppIds) {
		return deployAppIds != null && deployAppIds.length > 0;
	}
}
