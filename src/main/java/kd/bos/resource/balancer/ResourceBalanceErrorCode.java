/*
 * Builds the ErrorCode constants of the resource-balancing module; each message holds a %s
 * placeholder to be filled in by the code that raises it.
 */
package kd.bos.resource.balancer;

import kd.bos.exception.ErrorCode;

/**
 * 资源均衡模块(ResourceBalance)-错误码
 * 
 */
public class ResourceBalanceErrorCode {

	/**
	 * 错误代码前缀
	 */
	public static final String PREFIX = "bos.resbal";

	/**
	 * The name is appended straight after the prefix with no separator, so queueisfull becomes
	 * bos.resbalqueueisfull.
	 */
	private static final ErrorCode bos(String errorCode, String message) {
		return new ErrorCode(PREFIX + errorCode, message);
	}

	/**
	 * 不能为空
	 */
	public static final ErrorCode cannotbenull = bos("cannotbenull", "%s cannot be null!!!");

	/**
	 * queue is full
	 */
	public static final ErrorCode queueisfull = bos("queueisfull", "queue is full for %s !!!");
	
	/**
	 * enqueue error
	 */
	public static final ErrorCode enqueueiserror = bos("enqueueiserror", "enqueue error for  %s !!!");

	/**
	 * submit task to  thread error
	 */
	public static final ErrorCode rejectedException = bos("rejectedException", "thread pool rejected exception: %s");

	/**
	 * pool name error
	 */
	public static final ErrorCode poolNameException = bos("poolNameException", "pool name error: %s");

}
