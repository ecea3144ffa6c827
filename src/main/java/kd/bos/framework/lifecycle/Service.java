/*
 * Start/stop contract for services that ServerStarter runs alongside the web server.
 */
package kd.bos.framework.lifecycle;

/**
 * 生命周期服务：随服务器启动和停止
 */
public interface Service {

	String getName();

	void start();

	void stop();

	boolean isStarted();
}
