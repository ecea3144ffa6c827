/*
 * Serializable pair of tenant id and name. Equality and hash code use only the id, so two
 * instances with the same id but different names are equal.
 */
package kd.bos.tenant;

import java.io.Serializable;
import java.util.Objects;

/**
 * 租户信息
 */
public class TenantInfo implements Serializable {

	private static final long serialVersionUID = -4376206399834981925L;

	private String id;
	private String name;

	public TenantInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	/**
	 * Changing the id of an instance already used as a hash key breaks lookup, because hashCode
	 * follows the id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TenantInfo && Objects.equals(id, ((TenantInfo) obj).id);
	}

	@Override
	public String toString() {
		return "TenantInfo[id=" + id + ", name=" + name + "]";
	}
}
