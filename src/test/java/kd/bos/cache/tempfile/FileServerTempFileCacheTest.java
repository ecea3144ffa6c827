/*
 * Tests the file-server temp file cache against a temporary local directory. The server URL and
 * directory properties are set before each test, and they are cleared after each one together with
 * the temp-transfer switch. Besides the shared jobs, it checks the id layout and when temp-to-data
 * transfer is reported as supported, and that construction fails when no server is configured.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileServerTempFileCacheTest extends TempFileCacheJobs {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void fileServer() {
		System.setProperty("attachment.fileserver", "http://127.0.0.1/fileserver");
		System.setProperty("fileserver.local.dir", dir.getRoot().getPath());
	}

	@After
	public void clear() {
		System.clearProperty("attachment.fileserver");
		System.clearProperty("fileserver.local.dir");
		System.clearProperty("fileserver.support.temptrans");
	}

	/** the file server drops temporary files by the expiry hour in their path */
	@Override
	protected boolean expires() {
		// Returning false skips the one-second timeout job in runJobs.
		return false;
	}

	@Test
	public void fileServerJobs() throws Exception {
		FileServerTempFileCache cache = new FileServerTempFileCache();
		runJobs(cache);

		Map<String, String> saved = cache.save("x/y/z.txt", B, 60);
		// The id is /tempfile/, then ten digits, then /monitor/monitor/, then the name's folders,
		// then 32 word characters and .tmpdata; the file name itself does not appear.
		assertTrue(saved.get("id"), saved.get("id").matches("/tempfile/\\d{10}/monitor/monitor/x/y/\\w{32}\\.tmpdata"));
		assertContent(B, "x/y/z.txt", cache.download(saved));
		String url = url(cache, saved);
		assertTrue(cache.supportTempToData(url));
		// A URL carrying the disk cache's config key is not transferable, even with the same id.
		assertFalse(cache.supportTempToData(new DiskTempFileCache().makeUrl("tempfile.disk", saved.get("id"))));
		// With the temptrans switch set to "false", support is off even for this cache's own URL.
		System.setProperty("fileserver.support.temptrans", "false");
		assertFalse(cache.supportTempToData(url));
		cache.remove(url);
	}

	@Test
	public void unreachableFileServerIsRefused() {
		System.clearProperty("attachment.fileserver");
		assertThrows(RuntimeException.class, FileServerTempFileCache::new);
	}
}
