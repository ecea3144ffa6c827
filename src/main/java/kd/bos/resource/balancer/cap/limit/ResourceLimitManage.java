/*
 * Resolves the ResourceLimiter extension for a resource type, creating the extension factory on
 * first use and falling back to the "webthread" extension when the type has none.
 */
package kd.bos.resource.balancer.cap.limit;

import kd.bos.extension.ExtensionFactory;

public class ResourceLimitManage {
	private static ExtensionFactory<ResourceLimiter>  lookupFactory;
	
	public static void init() {
		lookupFactory = ExtensionFactory.getExtensionFacotry(ResourceLimiter.class);
	}
	public static ResourceLimiter getLimiter(String type) {
		if(lookupFactory == null) {
			init();
		}
		if (lookupFactory.existsExtension(type)) {
			return lookupFactory.getExtension(type);
		}
		return lookupFactory.getExtension("webthread");
	}
}
