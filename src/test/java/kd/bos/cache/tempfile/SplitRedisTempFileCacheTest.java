/*
 * Runs the shared jobs on the split Redis cache. The split size setting is 1 and the first sample
 * is 1.5 MiB of random bytes, so saving and reading that sample goes through several chunks.
 */
package kd.bos.cache.tempfile;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SplitRedisTempFileCacheTest extends TempFileCacheJobs {

	@Before
	public void redis() {
		System.setProperty("redis.serversForCache.tempfile", "127.0.0.1:6379");
		System.setProperty("redis.tempfile.splite.size", "1");
	}

	@After
	public void clear() {
		System.clearProperty("redis.serversForCache.tempfile");
		System.clearProperty("redis.tempfile.splite.size");
	}

	@Override
	protected byte[] sampleA() {
		byte[] a = new byte[1024 * 1024 * 3 / 2];
		// The fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(a);
		return a;
	}

	@Test
	public void splitRedisJobs() throws Exception {
		runJobs(new SplitRedisTempFileCache());
	}
}
