/*
 * Serializable audit record that holds only the trace id given at construction.
 */
package kd.bos.audit;

import java.io.Serializable;

/**
 * 请求的审计信息，按跟踪ID归属
 */
public class Audit implements Serializable {

	private static final long serialVersionUID = 2946171046536393471L;

	private final String traceId;

	public Audit(String traceId) {
		this.traceId = traceId;
	}
}
