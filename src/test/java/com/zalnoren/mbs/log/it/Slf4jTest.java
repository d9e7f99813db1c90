/*
 * SLF4J calls of a bundle reach the log stack under that bundle, with their arguments
 * filled in and the MDC taken when the entry was made.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

public class Slf4jTest extends EmbeddedFelixTestBase {

	@Test
	public void slf4jCallIsLoggedWithItsArgumentsAndMdc() throws Exception {
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		a.start();
		for (LogEntry entry : this.felix.entries()) {
			if (entry.getMessage().startsWith("slf4j from")) {
				assertEquals("slf4j from test.a with 2", entry.getMessage());
				assertEquals(LogService.LOG_INFO, entry.getLevel());
				assertEquals(a.getBundleId(), entry.getBundle().getBundleId());
				// the reader holds the log stack's wrapper of the SLF4J entry
				final Method getEntry = entry.getClass().getDeclaredMethod("getEntry");
				getEntry.setAccessible(true);
				final Object slf4jEntry = getEntry.invoke(entry);
				final Map<?, ?> mdc = (Map<?, ?>) slf4jEntry.getClass().getMethod("getMDCPropertyMap").invoke(slf4jEntry);
				assertEquals("test.a", mdc.get("caller"));
				return;
			}
		}
		throw new AssertionError("no SLF4J entry");
	}
}
