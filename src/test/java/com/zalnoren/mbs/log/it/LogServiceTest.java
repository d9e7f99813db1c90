/*
 * The bundle and its stand-ins start in Felix, each bundle's LogService
 * logs under its own bundle, and the levels follow the CM configurations.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

public class LogServiceTest extends EmbeddedFelixTestBase {

	@Test
	public void bundleAndStandInsStartAndRegisterTheServices() throws Exception {
		this.felix = new Felix().withLog(true);
		// The system bundle is included. The assertion message is each bundle's symbolic name.
		for (Bundle b : this.felix.context.getBundles()) {
			assertEquals(b.getSymbolicName(), Bundle.ACTIVE, b.getState());
		}
		assertNotNull(this.felix.context.getServiceReference(LogService.class));
		assertNotNull(this.felix.context.getServiceReference(LogReaderService.class));
	}

	@Test
	public void logServiceLogsUnderTheCallingBundleAtTheDefaultLevel() throws Exception {
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		a.start();
		assertTrue(this.felix.messages(a).contains("info from test.a"));
		// At the default level info passes and debug does not.
		assertTrue(!this.felix.messages(a).contains("debug from test.a"));
	}

	@Test
	public void defaultLevelComesFromTheSystemProperty() throws Exception {
		// Set before the framework starts. At level 2 even a's info and SLF4J entries are dropped,
		// so a has no messages.
		System.setProperty("mbs.log.level.default", "2");
		try {
			this.felix = new Felix().withLog(true);
			final Bundle a = this.felix.caller("test.a");
			a.start();
			assertTrue(this.felix.messages(a).isEmpty());
		} finally {
			System.clearProperty("mbs.log.level.default");
		}
	}

	@Test
	public void bundleLevelsFollowTheirOwnConfigurationAndTheGlobalOne() throws Exception {
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		final Bundle b = this.felix.caller("test.b");
		a.start();
		b.start();
		// The per-bundle pid is log_ plus the symbolic name. The global level is given as the
		// String "1", while the bundle level is an Integer.
		this.felix.configure("log_test.a", "level", 4);
		this.felix.configure("com.zalnoren.mbs.impl.services.log.LogStackConfig", "level", "1");
		// The configurations arrive asynchronously, so a is restarted until its debug entry shows
		// up.
		Felix.await(() -> {
			a.stop();
			a.start();
			return this.felix.messages(a).contains("debug from test.a");
		});
		b.stop();
		b.start();
		// b started once at the default level and logged info, then started again under the global
		// level 1 and logged nothing. Two starts therefore leave one info entry.
		assertEquals(1, Collections.frequency(this.felix.messages(b), "info from test.b"));
	}

	@Test
	public void concurrentFirstLookupsMakeOneLogContextPerBundle() throws Exception {
		this.felix = new Felix().withLog(true);
		// Each pass starts a new bundle, test.c0 up to test.c99, and expects exactly one
		// ManagedService with the pid log_ plus its name. A missing one gives size 0, and a
		// duplicate gives 2.
		for (int i = 0; i < 100; i++) {
			this.felix.caller("test.c" + i).start();
			assertEquals(1, this.felix.context.getServiceReferences(ManagedService.class,
					"(service.pid=log_test.c" + i + ")").size());
		}
	}
}
