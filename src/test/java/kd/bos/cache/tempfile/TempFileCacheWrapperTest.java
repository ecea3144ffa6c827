/*
 * Tests the temp file cache wrapper that the common cache factory returns, set up for Redis with
 * splitting on. It checks the wrapper's type, and that a Redis save is keyed by
 * redis.serversForCache and held by the split Redis cache. It checks that entries saved directly
 * in the disk cache are served through the wrapper. It checks that compress mixes both backends
 * and accepts a doubly percent-encoded configKey, and it checks when the wrapper reports mock
 * support. Every listed setting and the request context are cleared after the test.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;

public class TempFileCacheWrapperTest {

	/**
	 * Every property the test may set, so that clear removes all of them.
	 */
	private static final String[] SETTINGS = { "tempfile.type", "redis.serversForCache", "redis.tempfile.splite.enable",
			"tempfile.extension.class", "fileserver.attachment.extension.class", "fileserver.security.encrypt.enable.wt1" };

	@After
	public void clear() {
		for (String key : SETTINGS) {
			System.clearProperty(key);
		}
		RequestContext.set(null);
	}

	@Test
	public void wrapperJobs() throws Exception {
		System.setProperty("tempfile.type", "redis");
		System.setProperty("redis.tempfile.splite.enable", "true");
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		// The cast holds only if the factory returns the wrapper for these settings.
		TempFileCacheWrapper wrapper = (TempFileCacheWrapper) CacheFactory.getCommonCacheFactory().getTempFileCache();
		assertEquals("redis", wrapper.type());
		byte[] r = "in redis".getBytes(StandardCharsets.UTF_8);
		byte[] d = "on disk".getBytes(StandardCharsets.UTF_8);
		String urlR = wrapper.saveAsUrl("r.txt", r, 60);
		// The trailing & shows that configKey is a whole parameter value and not a prefix of a
		// longer one.
		assertTrue(urlR, urlR.contains("configKey=redis.serversForCache&"));
		assertTrue(wrapper.getTempFileCache("redis.serversForCache") instanceof SplitRedisTempFileCache);

		DiskTempFileCache disk = new DiskTempFileCache();
		Map<String, String> saved = disk.save("d.txt", d, 60);
		// A disk entry saved directly, then read, checked and downloaded through the wrapper.
		String urlD = TempFileCacheJobs.url(disk, saved);
		assertArrayEquals(d, TempFileCacheJobs.read(wrapper.getInputStream(urlD)));
		assertTrue(wrapper.exists(urlD));
		TempFileCacheJobs.assertContent(d, "d.txt", wrapper.download(saved));

		String zip = wrapper.compress("rd.zip", new String[] { urlR, urlD }, 60);
		Map<String, byte[]> entries = TempFileCacheJobs.unzip(wrapper.getInputStream(zip));
		assertArrayEquals(r, entries.get("r.txt"));
		assertArrayEquals(d, entries.get("d.txt"));
		// %252E decodes once to %2E and a second time to ".", so "tempfile%252Edisk" becomes
		// "tempfile.disk" only after two decodings.
		String encodedD = urlD.replace("configKey=tempfile.disk", "configKey=tempfile%252Edisk");
		String zipD = wrapper.compress("d.zip", new String[] { encodedD }, 60);
		assertArrayEquals(d, TempFileCacheJobs.unzip(wrapper.getInputStream(zipD)).get("d.txt"));

		for (String url : new String[] { urlR, urlD, zip, zipD }) {
			wrapper.remove(url);
			assertFalse(wrapper.exists(url));
		}

		// With no extension class set and no encryption for the current tenant, mock is supported.
		assertTrue(wrapper.supportMock());
		System.setProperty("tempfile.extension.class", "isv.TempFileExt");
		// Setting either extension class turns mock support off.
		assertFalse(wrapper.supportMock());
		System.clearProperty("tempfile.extension.class");
		System.setProperty("fileserver.attachment.extension.class", "isv.FileServiceExt");
		assertFalse(wrapper.supportMock());
		System.clearProperty("fileserver.attachment.extension.class");
		// Encryption turned on for tenant wt1 makes no difference while the thread has no context
		// for that tenant.
		System.setProperty("fileserver.security.encrypt.enable.wt1", "true");
		assertTrue("another tenant", wrapper.supportMock());
		// Binding a context for tenant wt1 makes that setting apply and turns mock support off.
		RequestContext.create().setTenantId("wt1");
		assertFalse(wrapper.supportMock());
	}
}
