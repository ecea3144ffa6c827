/*
 * Tests the transaction context's xid stack. copy gives an independent stack and leaves the
 * thread's context bound. popDealedTx pops only when the given xid is the current one, moving the
 * current xid down the stack, and remove empties the stack but keeps it. It also checks that a
 * local transaction id of 0 is refused.
 */
package kd.bos.context;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.exception.KDException;

public class KdtxRequestContextTest {

	@Test
	public void xidStackCopyPopAndRemove() {
		KdtxRequestContext ctx = KdtxRequestContext.create();
		assertSame(ctx, KdtxRequestContext.get());
		ctx.pushXidStack("x1");
		ctx.pushXidStack("x2");
		ctx.setXid("x2");

		KdtxRequestContext copy = KdtxRequestContext.copy(ctx);
		assertSame("copy keeps the current context", ctx, KdtxRequestContext.get());
		copy.pushXidStack("x3");
		assertEquals(2, ctx.getXidStackSize());
		assertEquals("x3", copy.peekXidStack());

		KdtxRequestContext.popDealedTx("x1");
		// x1 sits below the current x2, so nothing pops.
		assertEquals("a non-current xid pops nothing", 2, ctx.getXidStackSize());
		KdtxRequestContext.popDealedTx("x2");
		assertEquals("x1", ctx.getXid());
		// Popping the last xid leaves no current xid and drops the stack itself.
		KdtxRequestContext.popDealedTx("x1");
		assertNull(ctx.getXid());
		assertNull(ctx.getXidStack());

		copy.remove();
		assertNull(copy.getXid());
		assertEquals(0, copy.getXidStackSize());
		assertNotNull("remove keeps the emptied stack", copy.getXidStack());
	}

	@Test
	public void bindLocalTxRefusesZero() {
		KdtxRequestContext ctx = KdtxRequestContext.create(false);
		assertThrows(KDException.class, () -> ctx.bindLocalTx(0));
		ctx.bindLocalTx(42);
		assertEquals(42, ctx.getLocalTxId());
	}
}
