/*
 * Callbacks an instance receives when it gains or loses the master role.
 */
package kd.bos.elect;

/**
 * 选举结果的监听：本实例成为master、失去master时被调用
 */
public interface ElectorListener {

	void notifyMaster();

	void notifyLostMaster();
}
