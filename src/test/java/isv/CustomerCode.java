package isv;

import kd.bos.context.RequestContext;

/** A customer (non-platform) class, for the RequestContext creation check. */
public class CustomerCode {

	public static RequestContext createContext() {
		// The package isv makes this a non-platform caller, and the refusal message names this
		// method.
		return RequestContext.create();
	}
}
