/*
 * Immutable pair of a caller's Class and its stack depth, as built by
 * KDReflection.getCallerClassUntilNot.
 */
package kd.bos.security;

/**
 * 调用者：类及其在调用栈中的深度
 */
public class KDCallerInfo {

	private final Class<?> callerClass;
	private final int callStackDepth;

	public KDCallerInfo(Class<?> callerClass, int callStackDepth) {
		this.callerClass = callerClass;
		this.callStackDepth = callStackDepth;
	}

	public Class<?> getCallerClass() {
		return callerClass;
	}

	public int getCallStackDepth() {
		return callStackDepth;
	}
}
