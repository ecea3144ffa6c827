package kd.bos.govern.storage;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the metrics store (a search-index server this project cannot have): each document
 * sent to it is recorded in the log with its index.
 */
public class MetricsStore {

	private static final Log log = LogFactory.getLog(MetricsStore.class);

	private MetricsStore() {
	}

	public static void index(String index, Map<String, Object> document) {
		log.info("index " + index + " " + document);
	}
}
