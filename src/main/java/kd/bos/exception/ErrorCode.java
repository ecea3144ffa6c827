/*
 * Immutable, serializable pair of a code and a message template with %s placeholders; KDException
 * formats the template, and toString joins the two as "code: template".
 */
package kd.bos.exception;

import java.io.Serializable;

/**
 * 错误码：代码和带%s参数的消息
 */
public class ErrorCode implements Serializable {

	private static final long serialVersionUID = -2281826398398338417L;

	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
