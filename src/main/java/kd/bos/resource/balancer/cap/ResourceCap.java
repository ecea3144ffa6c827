/*
 * Counts atomic in-use units of one resource type against a maximum; getMax prefers the locally
 * set max and otherwise asks the limiter found for the type.
 */
package kd.bos.resource.balancer.cap;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.cap.limit.ResourceLimitManage;
import kd.bos.resource.balancer.cap.limit.ResourceLimiter;

public class ResourceCap {
	private final String type;
	private ResourceLimiter limiter;
	/**
	 * Starts at 1, so the limiter is consulted only after initMax sets zero or less.
	 */
	private long max = 1;
	private AtomicLong inUsing = new AtomicLong(0);
	
	protected ResourceCap(String type) {
		this.type = type;
		this.limiter = ResourceLimitManage.getLimiter(type);
	}

	public long getMax(){
		return max > 0 ? max : limiter.getMax();
	}
	
	public long inUsing() {
		return this.inUsing.get();
	}
	
	public long left() {
		long left = getMax() - inUsing();
		return left > 0 ? left : 0;
	}
	
	public boolean canOverBorrow() {
		// Integer percent of use: with max 200 and 50 in use, 5000/200 gives 25; a zero max
		// returns false before the division.
		long max = getMax();
		if (max == 0)
			return false;
		long usePercent = (100 * inUsing()) / max;
		return usePercent < Configs.getOverBorrowThreshold();
	}
	
	public void incrementUsing() {
		this.inUsing.incrementAndGet();
	}
	
	public void decrementUsing() {
		this.inUsing.decrementAndGet();
	}
	
	public void initMax(int maximumSize) {
		this.max = maximumSize;
	}
}
