/*
 * Starts background recycle tasks described by the bos.resource.recycle system property and stops
 * them with the service lifecycle. start reads the property as a JSON list of maps and builds one
 * ResourceRecycleImpl per entry. It starts each task and keeps it in a static list, which stop
 * later walks and clears. A bad entry is logged and skipped without affecting the others, and the
 * service is marked started even when no task could be created.
 */
package kd.bos.framework.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.OperationContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ResourceRecycleService implements Service {

	private static Log log = LogFactory.getLog("kd.bos.framework.resource.ResourceRecycleService");
	private boolean started = false;

	private static List<ResourceRecycleImpl> taskList = new ArrayList<>();
	@Override
	public String getName() {
		return "ResourceRecycleService";
	}

	@Override
	public void start() {
		// An empty or unparsable property yields an empty list, so the loop does nothing and start
		// only sets the flag.
		List<Map<String, String>> ls = getRunableConfig();
		for (Map<String, String> m : ls) {
			String runableClassName = m.get("runableClass");
			String interval = m.get("interval_second");
			String taskName = m.get("taskName");
			try {

				// interval_second must be a decimal integer string: "60" passes 60 to the task. A
				// missing or non-numeric value throws NumberFormatException, which the catch below
				// logs before the loop moves on to the next entry.
				ResourceRecycleImpl impl = new ResourceRecycleImpl(runableClassName, taskName,
						Integer.parseInt(interval));
				impl.start();
				taskList.add(impl);

			} catch (Exception e) {
				OperationContextCreator.getOrCreateForBos();
				log.error("start recycle task exception,class " + runableClassName, e);
			}

		}

		this.started = true;
	}

	private List<Map<String, String>> getRunableConfig() {
		List<Map<String, String>> ls = new ArrayList<>();
		// class,interval,taskname
		String json = System.getProperty("bos.resource.recycle");
		if (StringUtils.isEmpty(json)) {
			return Collections.EMPTY_LIST;
		}

		try {
			return (List) JSONUtils.cast(json, List.class);
		} catch (Exception e) {
			OperationContextCreator.getOrCreateForBos();
			log.error("start recycle task config exception,json: " + json, e);
		}

		return ls;
	}

	@Override
	public void stop() {

		// taskList is static, so it is cleared once its tasks are stopped.
		for (ResourceRecycleImpl task : taskList) {
			task.stop();
		}
		taskList.clear();
		this.started = false;

	}

	@Override
	public boolean isStarted() {
		return this.started;
	}

}
