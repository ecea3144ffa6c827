/*
 * Chooses the tenant config source by the extension name held in Configs, and falls back to
 * DefaultTenantConfigDao when no extension of that name exists.
 */
package kd.bos.resource.balancer.quota.config;

import kd.bos.extension.ExtensionFactory;
import kd.bos.resource.balancer.Configs;

public class TenantConfigLoader {
	private static ExtensionFactory<TenantConfigDao> lookupFactory;

	public static void init() {
		lookupFactory = ExtensionFactory.getExtensionFacotry(TenantConfigDao.class);
	}

	public static TenantConfigDao getTenantConfigDao(String type) {
		// The factory is looked up on first use if init() has not been called.
		if (lookupFactory == null) {
			init();
		}
		if (lookupFactory.existsExtension(type)) {
			return lookupFactory.getExtension(type);
		}
		// A new default instance is returned on each call; its cache is static, so nothing is
		// lost.
		return new DefaultTenantConfigDao();
	}

	public static TenantConfigInfo getTenantConfig(String resourceName, String accountId) {
		// The extension name is read again on every call, so changing the setting switches the
		// source for later lookups.
		TenantConfigDao dao = TenantConfigLoader.getTenantConfigDao(Configs.getTenantConfigDaoExtension());
		return dao.getTenantConfig(resourceName, accountId);
	}

}
