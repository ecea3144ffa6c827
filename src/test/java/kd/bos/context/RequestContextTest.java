/*
 * Tests the request context. It covers binding to the thread on creation, copy against copyAndSet,
 * and set-once fields. It covers trace id rules on threads named like HTTP workers, tenant URL
 * placeholders, and account-to-organization lookup from bos.accounts. It also covers the check
 * that stops non-platform classes from creating contexts when bos.security.enable is on. After
 * each test the thread's context and both properties are cleared.
 */
package kd.bos.context;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import isv.CustomerCode;
import kd.bos.tenant.TenantInfo;
import kd.bos.trace.util.TraceIdUtil;

public class RequestContextTest {

	@After
	public void clear() {
		RequestContext.set(null);
		System.clearProperty("bos.security.enable");
		System.clearProperty("bos.accounts");
	}

	@Test
	public void createGetSetCopyAndCopyAndSet() {
		RequestContext rc = RequestContext.create();
		assertSame(rc, RequestContext.get());
		// getOrCreate returns the bound context instead of making a new one.
		assertSame(rc, RequestContext.getOrCreate());
		rc.setTenantId("t1");
		rc.setAccountId("a1");
		rc.setTraceId("trace-1");
		rc.setXid("xid-1");
		rc.setLoginOrg("org");

		RequestContext copy = RequestContext.copy(rc);
		assertSame("copy leaves the thread's context alone", rc, RequestContext.get());
		assertEquals("t1", copy.getTenantId());
		assertEquals("a1", copy.getAccountId());
		assertEquals("trace-1", copy.getTraceId());
		// copy carries the tenant, account and trace id, but not the xid or the login org.
		assertNull(copy.getXid());
		assertNull(copy.getLoginOrg());

		RequestContext bound = RequestContext.copyAndSet(rc);
		assertSame(bound, RequestContext.get());
		// copyAndSet binds the copy and gives it a new trace id, which also becomes the thread's
		// current trace id.
		assertNotEquals("trace-1", bound.getTraceId());
		assertEquals(bound.getTraceId(), TraceIdUtil.getCurrentTraceIdString());
		assertEquals("a1", bound.getAccountId());
	}

	@Test
	public void setOnceFields() {
		RequestContext rc = RequestContext.create(false);
		// Setting null first does not use up the one allowed set.
		rc.setTenantId(null);
		rc.setTenantId("t1");
		// Even the same value a second time is refused.
		assertThrows(RuntimeException.class, () -> rc.setTenantId("t1"));
		rc.setAccountId("a1");
		assertThrows(RuntimeException.class, () -> rc.setAccountId("a2"));
		rc.setUserId("1");
		assertThrows(RuntimeException.class, () -> rc.setUserId("2"));
		// The user id string is read back as a long.
		assertEquals(1L, rc.getCurrUserId());
		rc.setLoginOrg("o1");
		assertThrows(RuntimeException.class, () -> rc.setLoginOrg("o2"));
		// getTenantInfo builds the tenant info from the tenant id on its first call, and after
		// that setTenantInfo is refused.
		assertEquals("t1", rc.getTenantInfo().getId());
		assertThrows("a lazily created tenant info is set", RuntimeException.class,
				() -> rc.setTenantInfo(new TenantInfo("t2", "t2")));
		// A new context with no user id reports -101101.
		assertEquals(-101101L, RequestContext.create(false).getCurrUserId());
	}

	@Test
	public void httpThreadsReuseTheCurrentTraceId() throws Exception {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// The thread is named like a servlet container's HTTP worker; the asserts below show that
		// such threads keep a trace id once one is set.
		Thread http = new Thread(() -> {
			try {
				RequestContext first = RequestContext.create();
				first.setTraceId("first");
				// After first is bound, a later context on this thread reports first's trace id,
				// whatever trace id it was given.
				RequestContextThreadBinder.bind(first);
				RequestContext second = RequestContext.create(false);
				second.setTraceId("second");
				RequestContext.set(second);
				assertEquals("first", second.getTraceId());
				second.setTraceId("other");
				assertEquals("a set trace id stays on http threads", "first", second.getTraceId());
				// A value that matches the thread's current trace id is accepted.
				TraceIdUtil.setCurrentTraceIdString("bound");
				second.setTraceId("bound");
				assertEquals("the thread's bound trace id may be taken", "bound", second.getTraceId());
			} catch (Throwable t) {
				failure.set(t);
			}
		}, "http-nio-8080-exec-1");
		http.start();
		http.join();
		// Failures inside the thread are rethrown here, since an exception on another thread would
		// not fail the test.
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		RequestContext rc = RequestContext.create();
		rc.setTraceId("a");
		rc.setTraceId("b");
		assertEquals("other threads may change it", "b", rc.getTraceId());
	}

	@Test
	public void convertTenantUrlAndTenantOrgid() {
		RequestContext rc = RequestContext.create(false);
		// With no tenant code set the placeholder stays as it is; once the code is set, every
		// occurrence is replaced.
		assertEquals("http://{tenantCode}.x", rc.convertTenantURL("http://{tenantCode}.x"));
		rc.setTenantCode("acme");
		assertEquals("http://acme.x/acme", rc.convertTenantURL("http://{tenantCode}.x/{tenantCode}"));

		// Entries are account:tenant:org, separated by commas, and a space after a comma is
		// allowed.
		System.setProperty("bos.accounts", "1001:t1:org-1001, 1002:t2:org-1002");
		rc.setTenantInfo(new TenantInfo("t2", "t2"));
		rc.setAccountId("1002");
		assertEquals("org-1002", rc.getTenantOrgid());
		RequestContext other = RequestContext.create(false);
		other.setTenantId("t2");
		other.getTenantInfo();
		other.setAccountId("1001");
		// Account 1001 is listed under t1, so a context of tenant t2 is refused.
		assertThrows("the account belongs to another tenant", RuntimeException.class, other::getTenantOrgid);
	}

	@Test
	public void customerClassesMayNotCreateContextsWhenSecurityIsOn() {
		// Allowed while the security switch is off.
		assertNotNull(CustomerCode.createContext());
		System.setProperty("bos.security.enable", "true");
		SecurityException e = assertThrows(SecurityException.class, CustomerCode::createContext);
		// The message names the calling class and method as Class#method.
		assertTrue(e.getMessage(), e.getMessage().contains("isv.CustomerCode#createContext"));
		assertNotNull("platform classes still may", RequestContext.create(false));
		// RequestContextCreator, in the platform package, may still create a context.
		assertNotNull(RequestContextCreator.createOnlySession("s1"));
	}
}
