/*
 * Tests the mock temp file cache, whose Redis entries hold the path of an attachment in the file
 * service. The test uploads an attachment and stores its path under a new mock id for 60 seconds.
 * It then checks exists, reading, download with the decrypt switch both off and on, compressing
 * into the common factory's cache, writing new output, and removal. Removal drops only the id's
 * entry: the attachment stays, and download by the old parameters gives null.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class MockTempFileCacheTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void settings() {
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		System.setProperty("fileserver.local.dir", dir.getRoot().getPath());
	}

	@After
	public void clear() {
		System.clearProperty("redis.serversForCache");
		System.clearProperty("fileserver.local.dir");
		System.clearProperty("fileserver.security.decrypt.enable");
	}

	@Test
	public void mockJobs() throws Exception {
		byte[] data = "attachment content".getBytes(StandardCharsets.UTF_8);
		String path = "/attachment/mocktest/report.txt";
		FileService attachments = FileServiceFactory.getAttachmentFileService();
		attachments.upload(new FileItem[] { new FileItem("report.txt", path, new ByteArrayInputStream(data)) });
		MockTempFileCache mock = new MockTempFileCache();
		String id = mock.createId();
		try (JedisClient jedis = RedisFactory.getJedisClient("127.0.0.1:6379")) {
			// The Redis value stored under the mock id is the attachment path, kept for 60
			// seconds.
			jedis.setex(id, 60, path);
		}
		String url = mock.makeUrl("tempfile.mock", id);
		Map<String, String> params = new HashMap<>();
		params.put("configKey", "tempfile.mock");
		params.put("id", id);

		assertTrue(mock.exists(url));
		assertArrayEquals(data, TempFileCacheJobs.read(mock.getInputStream(url)));
		TempFileCacheJobs.assertContent(data, "report.txt", mock.download(params));
		// With the decrypt switch on, a download through a request must still give the plain
		// bytes; the switch is then cleared so the later steps run without it.
		System.setProperty("fileserver.security.decrypt.enable", "true");
		TempFileCacheJobs.assertContent(data, "report.txt", mock.download(TempFileCacheJobs.request(params)));
		System.clearProperty("fileserver.security.decrypt.enable");

		TempFileCache factoryCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The zip is read back through the common factory's cache rather than the mock.
		String zip = mock.compress("m.zip", new String[] { url }, 60);
		assertArrayEquals(data, TempFileCacheJobs.unzip(factoryCache.getInputStream(zip)).get("report.txt"));

		TempFileOutput out = mock.newOutput("n.txt", 60);
		out.write(data);
		String saved = out.saveAsUrl();
		// Output written through the mock is saved in the disk cache, as the configKey in its URL
		// shows.
		assertTrue(saved, saved.contains("configKey=tempfile.disk"));
		assertArrayEquals(data, TempFileCacheJobs.read(factoryCache.getInputStream(saved)));

		mock.remove(url);
		assertFalse(mock.exists(url));
		assertNull(mock.download(params));
		assertTrue("the attachment itself stays", attachments.exists(path));
		// The zip and the saved output live in the factory's cache, so they are removed through
		// it.
		factoryCache.remove(zip);
		factoryCache.remove(saved);
	}
}
