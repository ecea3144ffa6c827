/*
 * Builds a fixed list of session timeout listeners by reflection in the static initializer and
 * passes each destroyed session id to all of them. A class that can't be found or instantiated is
 * logged and left out, so the list may hold fewer than the two named classes. destory() calls the
 * listeners in list order, and an exception from one listener is logged without skipping the
 * others.
 */
package kd.bos.framework.lifecycle.services.sessionmanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.OperationContextCreator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionListener;

public class SessionManagerListener {

	private static Log log = LogFactory.getLog(SessionManagerListener.class);

	/**
	 * Filled only during class initialisation and only read after that.
	 */
	private static List<SessionListener> listenerList = new ArrayList<>();

	private static String[] sessionServiceClasses = null;

	static {
		sessionServiceClasses = getSessionListenerClassString();
		for (int i = 0; i < sessionServiceClasses.length; i++) {
			SessionListener s = createByClass(sessionServiceClasses[i]);
			if (s != null) {
				addListener(s);
			}
		}

	}

	private static void addListener(SessionListener listener) {
		listenerList.add(listener);
	}

	private static SessionListener createByClass(String className) {
		try {
			// Only the three reflective exceptions are caught and turned into null; any other
			// failure escapes the static initializer.
			return (SessionListener) Class.forName(className).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			OperationContextCreator.getOrCreateForBos();
			log.error(e);
		}
		return null;
	}

	private static String[] getSessionListenerClassString() {
		// The order of this array fixes the order in which listeners are notified.
		return new String[] { "kd.bos.web.SessionTimeoutListener", "kd.bos.login.listener.SessionTimeoutListener" };
	}

	public static void destory(String sessionId) {
		listenerList.forEach(listener -> {
			try {
				listener.destroy(sessionId);
			} catch (KDException e) {
				OperationContextCreator.getOrCreateForBos();
				log.error("sessionManagerListener destory session error,class:" + listener.getClass().getName(), e);
			} catch (Exception e) {
				OperationContextCreator.getOrCreateForBos();
				log.error("sessionManagerListener destory session error,class:" + listener.getClass().getName(), e);
			}
		});
	}

}
