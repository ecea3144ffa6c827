package kd.bos.resource.balancer.cap.limit;

/**
 * Supplies the maximum used when a ResourceCap has no positive max of its own.
 */
public interface ResourceLimiter {
	long getMax();
}
