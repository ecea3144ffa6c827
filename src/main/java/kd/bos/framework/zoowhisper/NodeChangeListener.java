/*
 * Callback invoked with a watched node's path and its new value.
 */
package kd.bos.framework.zoowhisper;

public abstract interface NodeChangeListener {
  public abstract void onChange(String path, String value);
}
