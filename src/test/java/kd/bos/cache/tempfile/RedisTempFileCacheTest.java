/*
 * Tests the Redis temp file cache on a local server. It runs the shared jobs, then checks the
 * three limits read from system properties: value size, calls per request and bytes written per
 * request. All of them are cleared after each test.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.redis.RedisFactory;

public class RedisTempFileCacheTest extends TempFileCacheJobs {

	@Before
	public void redis() {
		System.setProperty("tempfile.redis", "127.0.0.1:6379");
	}

	@After
	public void clear() {
		System.clearProperty("tempfile.redis");
		System.clearProperty("redis.limit.valuesize");
		System.clearProperty("redis.limit.count");
		System.clearProperty("redis.limit.totalsize");
	}

	@Test
	public void redisJobs() throws Exception {
		runJobs(new RedisTempFileCache());
	}

	@Test
	public void limitsRefuse() {
		RedisTempFileCache cache = new RedisTempFileCache();
		System.setProperty("redis.limit.valuesize", "4");
		// A 4-byte value limit refuses B, which is 10 bytes.
		assertThrows(KDException.class, () -> cache.saveAsUrl("v.txt", B, 60));
		System.clearProperty("redis.limit.valuesize");

		System.setProperty("redis.limit.count", "2");
		// A fresh context starts a new per-request count: the save is call one, exists is call
		// two, and the next exists is the third and is refused.
		RequestContext.create();
		String url = cache.saveAsUrl("v.txt", B, 60);
		assertTrue(cache.exists(url));
		assertThrows("third call of one request", KDException.class, () -> cache.exists(url));
		// Another fresh context resets the count so that remove may run.
		RequestContext.create();
		cache.remove(url);
		System.setProperty("redis.limit.totalsize", "4");
		// A 4-byte total per request is below B's 10 bytes.
		assertThrows("more bytes than one request may write", KDException.class, () -> cache.saveAsUrl("v.txt", B, 60));
		// Refused calls must still return their pooled connections, so none stays active.
		assertEquals("refused calls give their connections back", 0, RedisFactory.getPool("127.0.0.1:6379").getNumActive());
	}
}
