/*
 * Shared test jobs for every temp file cache backend, plus static helpers that the backend tests
 * reuse. runJobs saves from streams, arrays and a chunked output, and reads each one back by URL
 * and by download through a parameter map or a fake request. It zips two entries, checks that full
 * URLs need a bound context with a client path, and removes everything. It then checks that a
 * failed compress leaves no new zip file and, where the backend expires entries, that a one-second
 * entry vanishes. Subclasses may change the first sample and turn off the expiry check; the
 * request context is cleared after each test.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.After;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.tempfile.TempFileCacheDownloadable.Content;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * The jobs every temp-file cache backend runs; each backend's test runs them once.
 */
public abstract class TempFileCacheJobs {

	/**
	 * B is 10 bytes; the Redis limit test refuses it with limits of 4.
	 */
	static final byte[] B = "bytes of b".getBytes(StandardCharsets.UTF_8);

	@After
	public void clearContext() {
		// Unbinds the thread's context so that a context bound during one test does not carry into
		// the next.
		RequestContext.set(null);
	}

	/** the first file; larger than one chunk for the split Redis cache */
	protected byte[] sampleA() {
		return "stream of a".getBytes(StandardCharsets.UTF_8);
	}

	/** whether the backend itself drops an entry after its timeout */
	protected boolean expires() {
		return true;
	}

	protected void runJobs(TempFileCache cache) throws Exception {
		// Every backend under test must also implement the download interface, or this cast throws
		// ClassCastException.
		TempFileCacheDownloadable dl = (TempFileCacheDownloadable) cache;
		byte[] a = sampleA();
		String urlA = cache.saveAsUrl("a.txt", new ByteArrayInputStream(a), 60);
		String urlB = cache.saveAsUrl("b.txt", B, 60);
		assertArrayEquals(a, read(cache.getInputStream(urlA)));
		assertTrue(cache.exists(urlB));

		Map<String, String> saved = cache.save("c.txt", a, 60);
		assertContent(a, "c.txt", dl.download(saved));
		// The same parameters served through a fake request whose getParameter reads the map.
		assertContent(a, "c.txt", dl.download(request(saved)));
		Map<String, String> savedStream = cache.save("d.txt", new ByteArrayInputStream(B), 60);
		assertContent(B, "d.txt", dl.download(savedStream));

		TempFileOutput out = cache.newOutput("o.txt", 60);
		out.write("part1,".getBytes(StandardCharsets.UTF_8));
		out.write("part2".getBytes(StandardCharsets.UTF_8));
		String urlO = out.saveAsUrl();
		assertEquals("part1,part2", new String(read(cache.getInputStream(urlO)), StandardCharsets.UTF_8));

		String zip = cache.compress("ab.zip", new String[] { urlA, urlB }, 60);
		Map<String, byte[]> entries = unzip(cache.getInputStream(zip));
		assertEquals(2, entries.size());
		assertArrayEquals(a, entries.get("a.txt"));
		assertArrayEquals(B, entries.get("b.txt"));

		// At this point no context with a client path is bound, so a full URL is refused.
		assertThrows("no web request", KDException.class, () -> cache.saveAsFullUrl("f.txt", B, 2));
		// create binds the new context to the thread, and its client path becomes the prefix of
		// the full URL.
		RequestContext.create().setClientFullContextPath("http://127.0.0.1/ierp/");
		String full = cache.saveAsFullUrl("f.txt", new ByteArrayInputStream(B), 60);
		assertTrue(full, full.startsWith("http://127.0.0.1/ierp/"));
		assertArrayEquals(B, read(cache.getInputStream(full)));
		// Unbinds the context again so the later steps run without one.
		RequestContext.set(null);

		// Covers every entry made above, with the two map-based saves turned into URLs.
		String[] all = { urlA, urlB, zip, urlO, full, url(cache, saved), url(cache, savedStream) };
		for (String url : all) {
			cache.remove(url);
			assertFalse(url, cache.exists(url));
		}
		// After removal, download by the saved map gives null instead of throwing.
		assertNull(dl.download(saved));

		// Snapshot of the zip working files, compared again after the compress that fails.
		List<String> files = zipTempFiles();
		// urlB was removed above, so compress must fail.
		assertThrows("a removed url", KDException.class, () -> cache.compress("x.zip", new String[] { urlB }, 60));
		assertEquals("no partly written zip stays", files, zipTempFiles());

		if (expires()) {
			String shortLived = cache.saveAsUrl("t.txt", B, 1);
			assertTrue(cache.exists(shortLived));
			// Polls every 50 ms for up to 5 seconds after an entry given a 1-second timeout.
			long deadline = System.currentTimeMillis() + 5000;
			while (cache.exists(shortLived) && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertFalse("gone after its timeout", cache.exists(shortLived));
		}
	}

	static String url(TempFileCache cache, Map<String, String> saved) {
		// Rebuilds a URL from a save result's configKey and id; the cache must extend
		// BaseTempFileCache.
		return ((BaseTempFileCache) cache).makeUrl(saved.get("configKey"), saved.get("id"));
	}

	static void assertContent(byte[] expected, String filename, Content content) throws IOException {
		assertEquals(filename, content.getFilename());
		// The reported size must equal the byte count as well as the streamed content.
		assertEquals(expected.length, content.getSize());
		assertArrayEquals(expected, read(content.getInputStream()));
	}

	/** the files where compress writes its zip: the disk cache's data and the local zip folder */
	static List<String> zipTempFiles() {
		List<String> files = new ArrayList<>();
		for (String dir : new String[] { "diskcache/data", "ierpupload" }) {
			// Folders under java.io.tmpdir; for a missing folder list returns null, and the folder
			// is skipped.
			String[] names = new File(System.getProperty("java.io.tmpdir"), dir).list();
			if (names != null) {
				for (String name : names) {
					files.add(dir + "/" + name);
				}
			}
		}
		// Sorting makes the two snapshots comparable whatever order the listing gives.
		files.sort(null);
		return files;
	}

	static byte[] read(InputStream in) throws IOException {
		// Closes the given stream once it has been read fully.
		try (InputStream stream = in) {
			return IOUtils.toByteArray(stream);
		}
	}

	static Map<String, byte[]> unzip(InputStream in) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				// Inside a ZipInputStream, toByteArray reads only to the end of the current entry.
				entries.put(e.getName(), IOUtils.toByteArray(zip));
			}
		}
		return entries;
	}

	static HttpServletRequest request(Map<String, String> params) {
		// A dynamic proxy that stands in for a servlet request: getParameter answers from the map
		// and every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(TempFileCacheJobs.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
	}
}
