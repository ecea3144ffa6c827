/*
 * Pairs a dimension name with an isolation value; create keeps the name and puts in a new value,
 * returning a fresh instance rather than changing this one.
 */
package kd.bos.resource.balancer.dimension;

public class DimensionValue {

	private String name;
	private String isolateValue;

	public DimensionValue(String name) {
		this.name = "account";
	}
	
	public DimensionValue(String name, String isolateValue) {
		this.name = name;
		this.isolateValue = isolateValue;
	}

	public String getName() {
		return name;
	}

	public String getIsolateValue() {
		return isolateValue;
	}
	
	public void setIsolateValue(String isolateValue) {
		this.isolateValue = isolateValue;
	}

	public DimensionValue create(String isolateValue) {
		return new DimensionValue(name , isolateValue);
	}
}
