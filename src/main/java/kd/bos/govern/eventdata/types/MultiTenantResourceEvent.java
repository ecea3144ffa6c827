/*
 * Event types for multi-tenant resource control, each a singleton whose name is sent as the event
 * type. The base instance carries the generic name, and each nested subclass carries its own.
 */
package kd.bos.govern.eventdata.types;

import kd.bos.govern.eventdata.EventType;

/**
 * 多租户资源事件：回收超时请求，以及溢出、超借、线程池拒绝
 */
public class MultiTenantResourceEvent implements EventType {

	private static final MultiTenantResourceEvent INSTANCE = new MultiTenantResourceEvent("MultiTenantResource");

	private final String name;

	/**
	 * Package-private, so subclasses and same-package code can add further named types.
	 */
	MultiTenantResourceEvent(String name) {
		this.name = name;
	}

	public static MultiTenantResourceEvent getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * 线程池容量耗尽，任务交给溢出线程池
	 */
	public static class OverflowEvent extends MultiTenantResourceEvent {
		private static final OverflowEvent INSTANCE = new OverflowEvent();

		private OverflowEvent() {
			super("MultiTenantResourceOverflow");
		}

		/**
		 * Static methods are hidden, not overridden: call getInstance on the exact class wanted,
		 * since MultiTenantResourceEvent.getInstance() returns the base event.
		 */
		public static OverflowEvent getInstance() {
			return INSTANCE;
		}
	}

	/**
	 * 租户无配额，任务排队
	 */
	public static class OverBorrowEvent extends MultiTenantResourceEvent {
		private static final OverBorrowEvent INSTANCE = new OverBorrowEvent();

		private OverBorrowEvent() {
			super("MultiTenantResourceOverBorrow");
		}

		public static OverBorrowEvent getInstance() {
			return INSTANCE;
		}
	}

	/**
	 * 线程池拒绝任务
	 */
	public static class ThreadPoolRejectEvent extends MultiTenantResourceEvent {
		private static final ThreadPoolRejectEvent INSTANCE = new ThreadPoolRejectEvent();

		private ThreadPoolRejectEvent() {
			super("MultiTenantResourceThreadPoolReject");
		}

		public static ThreadPoolRejectEvent getInstance() {
			return INSTANCE;
		}
	}
}
