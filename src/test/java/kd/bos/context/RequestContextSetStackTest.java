/*
 * Checks request context tracing with requestContext.logSetStack turned on before any test runs.
 * Setting a context and a tenant id records both in the set stack, and ids can be set on contexts
 * made in a thread that never bound one.
 */
package kd.bos.context;

import static org.junit.Assert.*;

import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

public class RequestContextSetStackTest {

	@BeforeClass
	public static void settingGivenAtStart() {
		// Set in BeforeClass so that it is in place before the tests first use RequestContext.
		System.setProperty("requestContext.logSetStack", "true");
	}

	@Test
	public void setStacksAreRecordedWithTheSettingGivenBeforeLoad() {
		RequestContext rc = RequestContext.create(false);
		RequestContext.set(rc);
		rc.setTenantId("t1");
		String stack = RequestContext.getSetStack();
		assertTrue(stack, stack.contains("#set\n"));
		assertTrue(stack, stack.contains("setTenantId=t1"));
	}

	@Test
	public void idsAreSetOnContextsTheThreadNeverBound() throws Exception {
		// a fresh thread, which never called set()
		CompletableFuture.runAsync(() -> {
			// Passes if neither call throws; get() below rethrows any failure from the new thread.
			RequestContext.create(false).setTenantId("t2");
			RequestContext.copy(null).setAccountId("a2");
		}, r -> new Thread(r).start()).get();
	}
}
