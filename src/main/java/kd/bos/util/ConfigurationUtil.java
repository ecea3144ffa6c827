/*
 * Polls observed system properties for changes. observeChange records a key's current value as its
 * baseline, adds the listener, and makes sure one daemon thread runs checkChanges at a fixed
 * delay. checkChanges compares each observed key with the value it saw last and calls that key's
 * listeners only when they differ. A change that is undone between two polls is therefore never
 * reported. Starting the watcher also calls ZookeeperConfiguration.observeSettings with the
 * configUrl property.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 配置项即系统属性；观察者在配置项的值变化时被调用。
 * 变化由后台线程按 configuration.observe.interval.ms（默认1000毫秒）比较得出。
 */
public class ConfigurationUtil {

	private static final Log log = LogFactory.getLog(ConfigurationUtil.class);
	/**
	 * Sentinel for an unset property, because ConcurrentHashMap cannot hold null values. It is
	 * turned back into null before reaching listeners.
	 */
	private static final Object NULL = new Object();

	private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();
	private static final Map<String, Object> lastValues = new ConcurrentHashMap<>();
	private static volatile ScheduledExecutorService watcher;

	private ConfigurationUtil() {
	}

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		// computeIfAbsent keeps the first baseline, so adding a second listener to the same key
		// does not reset it. A listener added between a change and the next poll is still told of
		// that change.
		lastValues.computeIfAbsent(key, k -> valueOf(k));
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
		startWatcher();
	}

	/**
	 * 观察布尔配置项：先得到当前值，再得到每次变化；值为配置的布尔值，未配置时为默认值
	 */
	public static void observeBoolean(String key, boolean defaultValue, Consumer<Object> observer) {
		// Example: "TRUE" gives true, "yes" gives false, and an unset property gives defaultValue.
		ConfigurationChangeListener listener = (k, v) -> observer.accept(v == null ? defaultValue : Boolean.parseBoolean(v.toString()));
		// The current value is delivered synchronously on the caller's thread. If this is the
		// key's first observer, a change made before observeChange runs becomes the baseline and
		// is not reported.
		listener.onChange(key, System.getProperty(key));
		observeChange(key, listener);
	}

	/**
	 * 比较每个被观察配置项的当前值，变化的通知其观察者
	 */
	static void checkChanges() {
		for (Map.Entry<String, List<ConfigurationChangeListener>> entry : listeners.entrySet()) {
			String key = entry.getKey();
			Object value = valueOf(key);
			// put returns the previous value and stores the new one in one step, so the next poll
			// compares against this value.
			Object last = lastValues.put(key, value);
			if (Objects.equals(last, value)) {
				continue;
			}
			for (ConfigurationChangeListener listener : entry.getValue()) {
				try {
					// Listeners run on the ConfigurationObserver thread. An exception from one
					// listener is logged, and the others still run.
					listener.onChange(key, value == NULL ? null : value);
				} catch (Exception e) {
					log.error("configuration listener of " + key + " failed", e);
				}
			}
		}
	}

	private static Object valueOf(String key) {
		String value = System.getProperty(key);
		return value == null ? NULL : value;
	}

	private static void startWatcher() {
		// Double-checked start on the volatile field: even with concurrent first observers, only
		// one scheduler is created.
		if (watcher != null) {
			return;
		}
		synchronized (ConfigurationUtil.class) {
			if (watcher == null) {
				watcher = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "ConfigurationObserver");
					t.setDaemon(true);
					return t;
				});
				// The interval is read only once, when the watcher starts.
				long interval = Long.getLong("configuration.observe.interval.ms", 1000L);
				// The first check runs one interval after start. Delays are measured from the end
				// of each check, so slow listeners push later checks back.
				watcher.scheduleWithFixedDelay(ConfigurationUtil::checkChanges, interval, interval, TimeUnit.MILLISECONDS);
				ZookeeperConfiguration.observeSettings(System.getProperty("configUrl"));
			}
		}
	}
}
