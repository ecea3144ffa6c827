/*
 * Maps application ids to AppStarter implementation class names and creates those starters by
 * reflection. Entries from the "appstarter.config" system property are loaded first, and the
 * bundled appstarter.properties resource is loaded over them, so for a key defined in both places
 * the resource's class name wins. Each public lookup rebuilds this table from scratch, so nothing
 * is cached between calls. A starter class that can't be created is logged and skipped, and the
 * remaining starters are still returned.
 */
package kd.bos.framework.lifecycle.appstart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AppStarterInstanceManager: 在服务启动加载/卸载时，加载每个应用的启动类
 */
public class AppStarterInstanceManager{

	private static Log log = LogFactory.getLog(AppStarterInstanceManager.class);

	private static Map<String,String> parseAppstarterConfig(){
		String appstarterConfig = System.getProperty("appstarter.config");
		Map<String,String> map = new HashMap<String, String>(16);
		if(appstarterConfig == null){
			return map;
		}
		// Entries are separated by commas or semicolons and each must have the form id=className,
		// for example "mdr=a.B;bd=c.D" gives two entries; values are not trimmed.
		String[] starters = appstarterConfig.split(",|;");
		for (String starter : starters) {
			String[] result = starter.split("=");
			map.put(result[0], result[1]);
		}
		return map;
	}


	private static Properties get() {
		Properties p = new Properties();
		// The property entries go in first so that load() below overwrites any key the resource
		// also defines.
		p.putAll(parseAppstarterConfig());
		try (InputStream in = AppStarterInstanceManager.class.getResourceAsStream("/kd/bos/framework/lifecycle/appstart/appstarter.properties")){
			p.load(in);
		} catch (IOException e) {
			log.error("Can't load /kd/bos/framework/lifecycle/appstart/appstarter.properties", e);
		}
		return p;
	}

	private static AppStarter createByClass(String className){
		try {
			// The class needs a public no-arg constructor; any Exception, including a cast failure
			// for a class that isn't an AppStarter, is rethrown as KDException with
			// cannotLoadBeanClass.
			return (AppStarter) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.cannotLoadBeanClass, "Can't create AppStarter by "+className, e);
		}
	}

	/**
	 * 取得一个应用的所有AppStarter
	 *
	 * @param appids  应用编码，如 'mdr'
	 * @return  应用的所有AppStarter List
	 */
	public static List<AppStarter> getAppStarter(String[] appids){
		Properties p = get();
		List<AppStarter> ls = new ArrayList<>();
		// Ids with no mapping are skipped, and the result keeps the order of appids.
		for (String appid : appids) {
			String className = p.getProperty(appid);
			if(className!=null){
				try{
					ls.add(createByClass(className));
				}catch(Exception | Error e){
					log.warn("Can't create AppStarter by class: " + className, e);
				}
			}
		}
		return ls;
	}

	public static List<AppStarter> getAppStarter(){
		Properties p = get();
		List<AppStarter> ls = new ArrayList<>();
		// The iteration order of stringPropertyNames() is not defined, so the order of the
		// returned starters isn't either.
		for (String appid : p.stringPropertyNames()) {
			String className = p.getProperty(appid);
			if(className!=null){
				try{
					ls.add(createByClass(className));
				}catch(Exception e){
					log.warn("Can't create AppStarter by className: " + className, e);
				}
			}
		}
		return ls;
	}
}
