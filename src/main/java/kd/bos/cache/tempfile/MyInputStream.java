/*
 * Presents a file stored as hash fields as one stream. The SequenceInputStream takes the first
 * chunk when it is built and each later chunk when the previous one runs out, in queue order. Each
 * chunk is read from hash id with a connection borrowed from TempFileJedisUtil and released in
 * finally. The stream drains the queue with poll, so it can be read only once.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Queue;

import kd.bos.api.Probe;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.util.SafeEncoder;

/**
 * SplitRedisTempFileCache 的文件内容：按队列的顺序，读到时才从Redis哈希id取下一块，读到totalSize为止
 */
class MyInputStream extends TempFileInputStream {

	MyInputStream(String id, Queue<String> splitDataKeys, int totalSize) {
		super(new SequenceInputStream(new Enumeration<InputStream>() {
			@Override
			public boolean hasMoreElements() {
				return !splitDataKeys.isEmpty();
			}

			@Override
			public InputStream nextElement() {
				return new ByteArrayInputStream(readChunk(id, splitDataKeys.poll()));
			}
		}), totalSize);
	}

	private static byte[] readChunk(String id, String splitDataKey) {
		TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
		JedisClient jedis = jedisInfo.jedis;
		try {
			// Each chunk fetch counts as one Redis access toward the request limit.
			CacheLimiter.checkCount();
			Probe.touch("redis");
			byte[] chunk = jedis.hget(SafeEncoder.encode(id), SafeEncoder.encode(splitDataKey));
			// A missing field, e.g. after the hash expired during reading, stops the read with
			// redisRead.
			if (chunk == null) {
				throw new KDException(BosErrorCode.redisRead, "chunk " + splitDataKey + " of key " + id + " is gone");
			}
			return chunk;
		} finally {
			TempFileJedisUtil.release(jedis, false);
		}
	}
}
