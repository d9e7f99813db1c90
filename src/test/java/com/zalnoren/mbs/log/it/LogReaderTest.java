/*
 * The LogReaderService gives the history newest first and hands entries to the listeners
 * on a worker thread, leaving behind a listener that blocks past logListenerTimeout.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogReaderService;

public class LogReaderTest extends EmbeddedFelixTestBase {

	@Test
	public void historyIsNewestFirstAndListenersRunOnAnotherThread() throws Exception {
		this.felix = new Felix().withLog(true);
		final Queue<String> heard = new ConcurrentLinkedQueue<>();
		final Queue<Thread> threads = new ConcurrentLinkedQueue<>();
		// The queues are concurrent because the worker thread fills them while the test thread
		// reads them.
		this.felix.service(LogReaderService.class).addLogListener(entry -> {
			heard.add(entry.getMessage());
			threads.add(Thread.currentThread());
		});
		final Bundle a = this.felix.caller("test.a");
		a.start();
		// the caller logs info first, then through SLF4J
		final List<String> messages = this.felix.messages(a);
		// The history is newest first, so the later SLF4J entry has the smaller index. indexOf
		// gives -1 for a missing message, which is why the next line checks that the message is
		// there.
		assertTrue(messages.indexOf("slf4j from test.a with 2") < messages.indexOf("info from test.a"));
		assertTrue(messages.indexOf("slf4j from test.a with 2") >= 0);
		// Delivery to listeners is asynchronous, so waiting is needed before the thread can be
		// checked.
		Felix.await(() -> heard.contains("info from test.a"));
		assertNotEquals(Thread.currentThread(), threads.peek());
	}

	@Test
	public void listenerBlockedPastTheTimeoutIsReportedAndLeftBehind() throws Exception {
		this.felix = new Felix().withLog(true);
		final LogReaderService reader = this.felix.service(LogReaderService.class);
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean blocked = new AtomicBoolean();
		final Queue<String> heard = new ConcurrentLinkedQueue<>();
		// getAndSet lets only the first entry block, for up to 60 s or until release. Every later
		// entry returns at once.
		reader.addLogListener(entry -> {
			try {
				if (!blocked.getAndSet(true)) {
					release.await(60, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// released
			}
		});
		// This listener must keep hearing entries while the first one is stuck.
		reader.addLogListener(entry -> heard.add(entry.getMessage()));
		final Bundle a = this.felix.caller("test.a");
		// the debug entry shows that the configuration, and so the timeout, is in place
		this.felix.configure("com.zalnoren.mbs.impl.services.log.LogStackConfig", "level", 4, "logListenerTimeout", 200);
		final PrintStream err = System.err;
		final ByteArrayOutputStream reported = new ByteArrayOutputStream();
		// System.err is captured to catch the timeout report. The finally restores it and opens
		// the latch, so the blocked worker ends before the assertion.
		System.setErr(new PrintStream(reported, true));
		try {
			Felix.await(() -> {
				a.stop();
				a.start();
				// Both are required: the entry is in the history, and it reached the second
				// listener despite the first one blocking.
				return this.felix.messages(a).contains("debug from test.a") && heard.contains("debug from test.a");
			});
		} finally {
			System.setErr(err);
			release.countDown();
		}
		assertTrue(reported.toString().contains("timed out after"));
	}
}
