/*
 * Framework, bundle and service events are logged, those from before the log bundle
 * started too, and an uninstalled bundle's log configuration is deleted.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.ConfigurationAdmin;

public class EventsTest extends EmbeddedFelixTestBase {

	@Test
	public void eventsFromBeforeTheStartAreReplayed() throws Exception {
		this.felix = new Felix().withLog(true);
		// Bundle 1 registered SystemEventsTracker before the log bundle started, so its REGISTERED
		// line can only be there by replay.
		final Bundle stubs = this.felix.context.getBundle(1);
		assertTrue(this.felix.messages(stubs).contains("Service #" + this.felix.context
				.getServiceReference("com.zalnoren.mbs.framework.SystemEventsTracker").getProperty("service.id")
				+ " [com.zalnoren.mbs.framework.SystemEventsTracker] (bundle: 1) REGISTERED"));
	}

	@Test
	public void uninstallDeletesTheBundlesLogConfiguration() throws Exception {
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		a.start();
		// Level 4 is LogService.LOG_DEBUG, set for the pid of test.a's log context.
		this.felix.configure("log_test.a", "level", 4);
		// The configuration is delivered asynchronously, so the bundle is restarted until its
		// DEBUG entry shows up.
		Felix.await(() -> {
			a.stop();
			a.start();
			return this.felix.messages(a).contains("debug from test.a");
		});
		a.uninstall();
		// listConfigurations returns null once no configuration has that pid, which is when
		// uninstall has deleted it.
		Felix.await(() -> this.felix.service(ConfigurationAdmin.class).listConfigurations("(service.pid=log_test.a)") == null);
	}
}
