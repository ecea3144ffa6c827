/*
 * JAXB bean for one thread pool definition. Every getter carries @XmlAttribute, so name,
 * maxQueueSize, minProportion, timeout and threadName bind to XML attributes with those same
 * names, and the public setters let JAXB fill them. A numeric attribute that is absent stays 0,
 * and an absent string stays null.
 */
package kd.bos.resource.balancer.quota.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 线程池定义：KDThreadPoolConfig.xml 中的一个 threadpool 元素
 */
public class ThreadPoolDef {
	private String name;
	private int maxQueueSize;
	private int minProportion;
	private int timeout;
	private String threadName;

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	@XmlAttribute
	public int getMinProportion() {
		return minProportion;
	}

	public void setMinProportion(int minProportion) {
		this.minProportion = minProportion;
	}

	/**
	 * 线程超时（秒）
	 */
	@XmlAttribute
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@XmlAttribute
	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
}
