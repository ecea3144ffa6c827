package kd.bos.resource.balancer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.output.TeeOutputStream;

import kd.bos.context.RequestContext;

/** Log capture (the stand-ins write to System.err), polling with a deadline and blocking tasks. */
final class PoolTestSupport {

	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	static {
		// Tee keeps output on the console and also copies it into err; autoflush on println makes
		// lines visible to log() at once.
		System.setErr(new PrintStream(new TeeOutputStream(System.err, err), true));
	}

	private PoolTestSupport() {
	}

	static String log() {
		return err.toString();
	}

	/**
	 * Polls every 20 ms and fails with the description after 10 s.
	 */
	static void await(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the wait instead of being swallowed.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Binds a new request context of the account to the current thread. */
	static void asAccount(String accountId) {
		RequestContext.create().setAccountId(accountId);
	}

	static Runnable blockOn(CountDownLatch latch) {
		return () -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		};
	}
}
