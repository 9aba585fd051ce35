/*
 * Checks that a ThreadPool with these arguments starts one thread and adds a second under load. A
 * third blocking task waits in the queue, and a fourth is dropped because one task already waits
 * there. A shared latch holds the tasks open so the counts can be checked, and after close,
 * execute throws AleadyClosedException.
 */
package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

	@Test
	void growsToMaxThreadsDropsPastMaxQueueAndRefusesAfterClose() throws Exception {
		// Only the behaviour the steps below assert is relied on, not what each argument means.
		ThreadPool pool = new ThreadPool(1, 2, 1, 5, 1);
		AtomicInteger started = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		Runnable blocking = () -> {
			started.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};

		pool.execute(blocking);
		awaitStarted(started, 1);  // taken off the queue, so the next one is not dropped
		pool.execute(blocking);
		awaitStarted(started, 2);  // a second thread was added
		pool.execute(blocking);    // waits: no third thread
		pool.execute(blocking);    // dropped: one work already waits
		// Gives a wrongly accepted fourth task time to start before the count is checked.
		Thread.sleep(300);
		assertEquals(2, started.get());

		release.countDown();
		// Releasing the latch ends both blocked tasks and frees a thread for the queued one, which
		// returns at once since the latch is already at zero.
		awaitStarted(started, 3);
		Thread.sleep(300);
		// Still three after the wait, so the dropped task never ran.
		assertEquals(3, started.get());

		pool.close();
		assertThrows(AleadyClosedException.class, () -> pool.execute(() -> {}));
	}

	private static void awaitStarted(AtomicInteger started, int count) throws InterruptedException {
		// Polls every 50 ms, up to about 5 seconds, before the final assertion.
		for (int i = 0; i < 100 && started.get() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, started.get());
	}
}
