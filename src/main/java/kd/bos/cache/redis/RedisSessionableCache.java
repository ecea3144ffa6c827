/*
 * Reads the session index in parts and tests or removes sessions. Each call either runs directly
 * on a connection borrowed for that call or is queued in a pipeline. The pipeline and its
 * connection are instance state, so while pipelined an instance serves one caller, and
 * pipelinedMode must come before syncAndReturn.
 */
package kd.bos.cache.redis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Redis上的会话缓存（配置项 redis.serversForSession）。会话由登录方创建：
 * <ul>
 * <li>会话 &lt;clusterName&gt;:session:&lt;sessionId&gt;：哈希，存放会话的属性，存活期即会话的有效期；</li>
 * <li>会话索引 &lt;clusterName&gt;:sessionids：哈希，字段为sessionId，值为 tenantId@@@accountId（或accountId）。</li>
 * </ul>
 * pipelinedMode 之后的操作进入管道，syncAndReturn 按顺序返回其结果，syncAndClose 执行剩下的并归还连接。
 */
public class RedisSessionableCache {

	private static final int PART_SIZE = 1000;

	// 会话索引的扫描位置，下一次 getPartSessionIdsWithAccountId 从这里接着扫
	private static volatile String cursor = ScanParams.SCAN_POINTER_START;

	private final String sessionPrefix = Instance.getClusterName() + ":session:";
	private final String indexKey = Instance.getClusterName() + ":sessionids";

	private Jedis jedis;
	private Pipeline pipeline;

	/**
	 * 会话索引的一部分（接着上一次，扫完后从头开始）：sessionId -> 租户@@@账套
	 */
	public Map<String, String> getPartSessionIdsWithAccountId() {
		// COUNT 1000 is only a hint to HSCAN, so a part may hold more or fewer entries. The cursor
		// is static, so all instances in the process move one shared scan forward.
		ScanResult<Entry<String, String>> part = call(
				j -> j.hscan(indexKey, cursor, new ScanParams().count(PART_SIZE)));
		// Redis returns cursor "0" after the last part, which makes the next call start over.
		cursor = part.getCursor();
		Map<String, String> ids = new HashMap<>();
		part.getResult().forEach(e -> ids.put(e.getKey(), e.getValue()));
		return ids;
	}

	/**
	 * 会话是否存活；管道模式下结果由 syncAndReturn 返回，这里返回false
	 */
	public boolean existsSession(String sessionId) {
		if (pipeline != null) {
			pipeline.exists(sessionPrefix + sessionId);
			// The false is a placeholder; the real answer sits at this command's position in the
			// list from syncAndReturn.
			return false;
		}
		return call(j -> j.exists(sessionPrefix + sessionId));
	}

	/**
	 * 从会话索引中移除
	 */
	public void removeSessionId(String[] sessionIds) {
		if (pipeline != null) {
			pipeline.hdel(indexKey, sessionIds);
		} else {
			call(j -> j.hdel(indexKey, sessionIds));
		}
	}

	public void pipelinedMode() {
		jedis = getPool().getResource();
		pipeline = jedis.pipelined();
	}

	public List<Object> syncAndReturn() {
		// This does not give back the connection; syncAndClose must still follow.
		return pipeline.syncAndReturnAll();
	}

	public void syncAndClose() {
		if (pipeline == null) {
			return;
		}
		try {
			pipeline.sync();
		} finally {
			// Closing in finally returns the connection to the pool even if sync fails. Clearing
			// both fields puts the instance back in direct mode.
			jedis.close();
			jedis = null;
			pipeline = null;
		}
	}

	private <T> T call(Function<Jedis, T> action) {
		try (Jedis j = getPool().getResource()) {
			return action.apply(j);
		}
	}

	private static JedisPool getPool() {
		return RedisFactory.getPool(System.getProperty(CacheConfigKeys.getSessionableConfigKey()));
	}
}
