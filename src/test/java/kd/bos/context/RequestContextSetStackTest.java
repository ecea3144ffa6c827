package kd.bos.context;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RequestContextSetStackTest {

	@BeforeClass
	public static void settingGivenAtStart() {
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
}
