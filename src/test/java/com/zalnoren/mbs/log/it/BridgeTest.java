/*
 * The entries of the log stack reach the console, and java.util.logging records
 * reach the log stack while the bundle runs.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

public class BridgeTest extends EmbeddedFelixTestBase {

	@Test
	public void entriesAtTheLevelReachTheConsole() throws Exception {
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		final PrintStream out = System.out;
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Only the bundle start is captured; the finally block restores System.out even if start
		// fails.
		System.setOut(new PrintStream(console, true));
		try {
			a.start();
		} finally {
			System.setOut(out);
		}
		// The INFO entry must appear with the bundle id in brackets before its message.
		assertTrue(console.toString().contains(" INFO [" + a.getBundleId() + "] info from test.a"));
		// The DEBUG entry that Caller makes must not reach the console.
		assertFalse(console.toString().contains("debug from test.a"));
	}

	@Test
	public void julRecordsAreLoggedWhileTheBundleRuns() throws Exception {
		this.felix = new Felix().withLog(true);
		final IllegalStateException thrown = new IllegalStateException("jul failure");
		// Logged through java.util.logging directly, with no bundle involved.
		Logger.getLogger("it.jul").log(Level.WARNING, "jul warning", thrown);
		final LogEntry entry = this.felix.entries().stream().filter(e -> "jul warning".equals(e.getMessage()))
				.findFirst().get();
		assertEquals(LogService.LOG_WARNING, entry.getLevel());
		assertEquals(thrown, entry.getException());
		this.felix.log.stop();
		// After the log bundle stops, no root handler may be the bridge; handlers are compared by
		// class name.
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			assertFalse(handler.getClass().getName().endsWith("jul.LogHandler"));
		}
	}
}
