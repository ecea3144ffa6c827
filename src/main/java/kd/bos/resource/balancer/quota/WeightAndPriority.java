/*
 * Holds one tenant's weight, priority, share percentage, minimum share and queue limit for one
 * resource. It is a mutable object shared between the quota map and its readers. Before any reload
 * the weight is 100, the priority is level five and the other fields are zero.
 */
package kd.bos.resource.balancer.quota;

public class WeightAndPriority {
	public WeightAndPriority() {}

	private PriorityLevel priorityLevel = PriorityLevel.FIVE;
	private int weight = 100;
	private int proportion;
	private int minProportion;
	private int maxQueueSize;

	/**
	 * Returns the numeric level (1 to 10), not the enum constant.
	 */
	public int getPriorityLevel() {
		return priorityLevel.level;
	}

	public void setPriorityLevel(PriorityLevel priorityLevel) {
		this.priorityLevel = priorityLevel;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public int getProportion() {
		return proportion;
	}

	public void setProportion(int proportion) {
		this.proportion = proportion;
	}

	public int getMinProportion() {
		return minProportion;
	}

	public void setMinProportion(int minProportion) {
		this.minProportion = minProportion;
	}
	
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}
	
	public int getMaxQueueSize() {
		return this.maxQueueSize;
	}
	
	/**
	 * Ten constants, each mapped one-to-one to a level number from 1 to 10.
	 */
	public enum PriorityLevel {
		ONE(1),
		TOW(2),
		THREE(3),
		FOUR(4),
		FIVE(5),
		SIX(6),
		SEVEN(7),
		EIGHT(8),
		NINE(9),
		TEN(10);

		private int level;

		private PriorityLevel(int code) {
			level = code;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * Scans all ten constants in order. Any number outside 1 to 10, such as 0 or 11, returns
		 * null, which TenantWeightAndPriority turns into FIVE.
		 */
		public static  PriorityLevel getPriorityLevel(int level) {
			for (PriorityLevel priority : PriorityLevel.values()) {
				if (priority.level == level) {
					return priority;
				}
			}

			return null;
		}
	}

}
