/*
 * Serializable debug-information type that declares no state.
 */
package kd.bos.debug;

import java.io.Serializable;

/**
 * 请求的调试信息
 */
public class DebugInfo implements Serializable {

	private static final long serialVersionUID = -5093218637720744391L;
}
