/*
 * Names an event kind; the name becomes the "type" field of reported events.
 */
package kd.bos.govern.eventdata;

/**
 * 上报到事件平台的事件类型
 */
public interface EventType {

	String getName();
}
