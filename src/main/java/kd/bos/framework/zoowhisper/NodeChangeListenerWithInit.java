/*
 * Listener variant whose init receives a map of existing entries when addWatch registers it.
 */
package kd.bos.framework.zoowhisper;

import java.util.Map;

public abstract interface NodeChangeListenerWithInit extends NodeChangeListener {
  public abstract void init(Map<String, String> allMessages);
}
