/*
 * Tests the disk temp file cache. It runs the shared backend jobs, then checks three things:
 * download refuses an id that points at the entry's name file, the size limit rejects an
 * over-large stream, and a long non-ASCII file name survives both save and chunked output. The
 * tempfile.maxsize property is cleared after each test.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;

import kd.bos.cache.TempFileOutput;
import kd.bos.exception.KDException;

public class DiskTempFileCacheTest extends TempFileCacheJobs {

	@After
	public void clear() {
		System.clearProperty("tempfile.maxsize");
	}

	@Test
	public void diskJobs() throws Exception {
		runJobs(new DiskTempFileCache());
	}

	@Test
	public void downloadRefusesForeignIdsAndSizeLimitHolds() {
		DiskTempFileCache cache = new DiskTempFileCache();
		Map<String, String> saved = cache.save("n.txt", B, 60);
		Map<String, String> sidecar = new HashMap<>(saved);
		// The sidecar id is the saved id plus ".filename"; get still returns it, but download
		// refuses it.
		sidecar.put("id", saved.get("id") + ".filename");
		assertThrows(KDException.class, () -> cache.download(sidecar));
		assertNotNull("get skips the download check", cache.get(saved.get("configKey"), sidecar.get("id")));

		System.setProperty("tempfile.maxsize", "1");
		// One byte more than 1024 * 1024, which puts it over the limit set just above.
		byte[] big = new byte[1024 * 1024 + 1];
		assertThrows(KDException.class, () -> cache.saveAsUrl("big.bin", new ByteArrayInputStream(big), 60));
		cache.remove(url(cache, saved));
	}

	@Test
	public void nonAsciiNameCrossingAReadChunkSurvives() {
		DiskTempFileCache cache = new DiskTempFileCache();
		// 4095 one-byte characters come before é, whose two UTF-8 bytes then sit at offsets 4095
		// and 4096, on either side of a 4096-byte boundary.
		String name = StringUtils.repeat("a", 4095) + "é.txt";
		Map<String, String> saved = cache.save(name, B, 60);
		assertEquals(name, cache.download(saved).getFilename());
		TempFileOutput out = cache.newOutput(name, 60);
		out.write(B);
		String url = out.saveAsUrl();
		assertEquals(name, cache.download(cache.parseUrl(url)).getFilename());
		cache.remove(url(cache, saved));
		cache.remove(url);
	}
}
