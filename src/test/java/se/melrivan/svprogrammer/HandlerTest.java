/*
 * Checks that a handler whose tick throws ends, hands that same exception to onHandlerDestroyed,
 * and is no longer found by its id.
 */
package se.melrivan.svprogrammer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class HandlerTest {
	@Test
	public void anExceptionFromTickEndsTheHandlerAndIsReported() throws Exception {
		RuntimeException fault = new IllegalStateException("lost");
		CountDownLatch destroyed = new CountDownLatch(1);
		AtomicReference<Exception> cause = new AtomicReference<>();
		Handler handler = new Handler() {
			public void init() {}
			public void tick() { throw fault; }
			public void end() {}
		};
		handler.setHandlerEventListener(new Handler.HandlerEventListener() {
			public void onHandlerStarted(Handler h) {}
			public void onHandlerDestroyed(Handler h, Exception e) {
				cause.set(e);
				destroyed.countDown();
			}
		});
		handler.start();
		// Five seconds bounds the wait, so a handler that never reports its end fails here instead
		// of hanging the run.
		assertTrue(destroyed.await(5, TimeUnit.SECONDS));
		assertSame(fault, cause.get());
		// Checked only after the latch, so the test relies on the handler leaving the id lookup
		// before it calls the listener.
		assertNull(Handler.getFromId(handler.getId()));
	}
}
