/*
 * Binds the thread-pool XML, a root element holding threadpool entries, to ThreadPoolDef objects
 * for ResourceConfigManage. get() first tries the XML held in Configs; if that is empty or fails
 * to parse, it reads the bundled KDThreadPoolConfig.xml from the classpath. Parsing runs JAXB
 * unmarshalling over a StAX reader that has external entities turned off. Any parse failure is
 * rethrown as a KDException.
 */
package kd.bos.resource.balancer.quota.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.util.StringUtils;

@XmlRootElement(name = "root")
public class ThreadPoolConfig {
	private static Log log = LogFactory.getLog(ThreadPoolConfig.class);
	private List<ThreadPoolDef> threadPools;

	/**
	 * Each threadpool element under root becomes one ThreadPoolDef in this list.
	 */
	@XmlElements(
		{ 
			@XmlElement(name = "threadpool", type = ThreadPoolDef.class)
		})
	public List<ThreadPoolDef> getThreadPools() {
		return threadPools;
	}

	public void setThreadPools(List<ThreadPoolDef> threadPools) {
		this.threadPools = threadPools;
	}
	
	public static ThreadPoolConfig get() {
		String xml = Configs.getThreadPoolConfig();
		if (xml != null && xml.length() > 0){
			try {
				return parse(xml);
			}catch (Exception e) {
				log.warn("parse resource balancer thread pool config error from System.getProperty");
			}
		}
		try (InputStream in = ThreadPoolConfig.class.getResourceAsStream("/kd/bos/resource/balancer/KDThreadPoolConfig.xml") ){
			xml = StringUtils.fromInputStream(in, "UTF-8");
		}catch (IOException e) {
			log.error("Can't load /kd/bos/resource/balancer/KDThreadPoolConfig.xml, Starting to exit the service：" , e);
			e.printStackTrace();
			LockSupport.parkNanos(1000000000L);
			System.exit(-1);
		}
		if(xml == null) {
			return null;
		}
		// Unlike the configured XML, a parse failure here is not caught and reaches the caller as
		// a KDException. When ResourceConfigManage's static block is the caller, it logs the
		// failure there.
		return parse(xml);
	}

	private static ThreadPoolConfig parse(String xml) {
		return parse(new StringReader(xml));
	}
	
	private static ThreadPoolConfig parse(Reader reader) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ThreadPoolConfig.class);
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// External entities are turned off on the factory before the reader is created, while
			// DTD support stays on.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, true);
			XMLStreamReader xsr = xif.createXMLStreamReader(reader);
			Unmarshaller un = jaxbContext.createUnmarshaller();
			return (ThreadPoolConfig) un.unmarshal(xsr);
		} catch (Exception t) {
			// Any failure, from building the context through unmarshalling, is wrapped with the
			// resourceThreadPoolConfiguration error code.
			throw new KDException(BosErrorCode.resourceThreadPoolConfiguration, "thread pool config parse error,", t);
		}
	}
}
