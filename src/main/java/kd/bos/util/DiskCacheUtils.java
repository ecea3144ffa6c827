/*
 * Stores each key as a file named after the key, plus an optional second file holding an absolute
 * expiry time. Reads go through exists, which deletes both files once the key has expired.
 * setTimeout triggers a throttled sweep that runs exists over every key that has an expiry file.
 * The directories are created on first write, and the key is used unchanged as the file name, so
 * it must be usable as a single file name.
 */
package kd.bos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 本地磁盘上的键值缓存：值存为 java.io.tmpdir/diskcache/data/键，
 * 过期时刻（毫秒）存为 java.io.tmpdir/diskcache/timeout/键。过期的键读取时删除，
 * 设置过期时间时也至多每分钟清理一次所有过期的键。未设置过期时间的键不过期。
 */
public class DiskCacheUtils {

	private static final File DATA_DIR = new File(System.getProperty("java.io.tmpdir"), "diskcache/data");
	private static final File TIMEOUT_DIR = new File(System.getProperty("java.io.tmpdir"), "diskcache/timeout");
	private static final long SWEEP_INTERVAL = 60_000L;
	/**
	 * Time of the last sweep in milliseconds. It is 0 at class load, so the first setTimeout
	 * always sweeps.
	 */
	private static volatile long lastSweep;

	private DiskCacheUtils() {
	}

	/**
	 * 把流的全部内容写为键的值，流不关闭
	 */
	public static void cacheData(String key, InputStream in) {
		// try-with-resources closes the file even when reading fails; after an IOException the
		// file may hold only part of the data.
		try (OutputStream out = cacheOutputStream(key)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.storageFileSaveFailed, "disk cache key " + key);
		}
	}

	/**
	 * 写入键的值的输出流，关闭时写完
	 */
	public static OutputStream cacheOutputStream(String key) {
		try {
			// The result of mkdirs is ignored. If the directory cannot be made, opening the file
			// fails and is rethrown as KDException.
			DATA_DIR.mkdirs();
			// Opening the file truncates any existing value, but the expiry file is left alone, so
			// a rewritten key keeps its old timeout.
			return new FileOutputStream(new File(DATA_DIR, key));
		} catch (FileNotFoundException e) {
			throw new KDException(e, BosErrorCode.storageFileSaveFailed, "disk cache key " + key);
		}
	}

	/**
	 * @return 键的值，键不存在或已过期时为null
	 */
	public static InputStream getData(String key) {
		// Expiry is checked first, so an expired value is deleted and null is returned. A file
		// that disappears between the check and the open also yields null.
		if (!exists(key)) {
			return null;
		}
		try {
			return new FileInputStream(new File(DATA_DIR, key));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static boolean exists(String key) {
		if (isExpired(key)) {
			remove(key);
			return false;
		}
		// isFile rather than exists, so a directory that happens to have the key's name does not
		// count as a value.
		return new File(DATA_DIR, key).isFile();
	}

	/**
	 * 键在timeout秒后过期
	 */
	public static void setTimeout(String key, int timeout) {
		try {
			TIMEOUT_DIR.mkdirs();
			// The expiry time is absolute. Example: timeout 30 set at 1,000,000 ms stores 1030000.
			// Multiplying by 1000L works in long, so large timeouts do not overflow int. A zero or
			// negative timeout makes the key count as expired on any check after that moment.
			long expireAt = System.currentTimeMillis() + timeout * 1000L;
			Files.write(new File(TIMEOUT_DIR, key).toPath(), Long.toString(expireAt).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.storageFileSaveFailed, "disk cache timeout of key " + key);
		}
		// The sweep runs after the write, so the new expiry file is among those checked, though it
		// has not expired yet.
		sweep();
	}

	public static void remove(String key) {
		// Both deletes ignore failures and missing files; removing a key always tries to drop its
		// timeout as well.
		new File(DATA_DIR, key).delete();
		new File(TIMEOUT_DIR, key).delete();
	}

	private static boolean isExpired(String key) {
		File timeout = new File(TIMEOUT_DIR, key);
		try {
			// The comparison is strict: a key expires only once the current time is past the
			// stored millisecond.
			return timeout.isFile()
					&& Long.parseLong(new String(Files.readAllBytes(timeout.toPath()), StandardCharsets.UTF_8)) < System.currentTimeMillis();
		} catch (IOException | NumberFormatException e) {
			// An unreadable or malformed expiry file counts as not expired, so the key stays
			// readable.
			return false;
		}
	}

	private static void sweep() {
		long now = System.currentTimeMillis();
		// Throttles sweeping to at most once per 60 seconds, measured from the start of the
		// previous sweep.
		if (now - lastSweep < SWEEP_INTERVAL) {
			return;
		}
		lastSweep = now;
		String[] keys = TIMEOUT_DIR.list();
		// list returns null when the timeout directory does not exist yet or cannot be read, and
		// then there is nothing to sweep.
		for (String key : keys == null ? new String[0] : keys) {
			// exists is called only for its side effect of removing expired keys.
			exists(key);
		}
	}
}
