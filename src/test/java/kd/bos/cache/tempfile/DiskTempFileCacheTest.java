package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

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
		sidecar.put("id", saved.get("id") + ".filename");
		assertThrows(KDException.class, () -> cache.download(sidecar));
		assertNotNull("get skips the download check", cache.get(saved.get("configKey"), sidecar.get("id")));

		System.setProperty("tempfile.maxsize", "1");
		byte[] big = new byte[1024 * 1024 + 1];
		assertThrows(KDException.class, () -> cache.saveAsUrl("big.bin", new ByteArrayInputStream(big), 60));
		cache.remove(url(cache, saved));
	}
}
