/*
 * The file appenders write the entries of their bundles to their own files.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class FileAppenderTest extends EmbeddedFelixTestBase {

	/**
	 * A file that does not exist yet reads as "", so a contains check fails instead of throwing.
	 */
	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Test
	public void factoryConfigurationWritesItsBundlesEntriesWithMdc() throws Exception {
		final File file = new File("target/logs-cm/probe.log");
		// Deleted first so that text from an earlier run cannot satisfy the checks.
		file.delete();
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		final Bundle b = this.felix.caller("test.b");
		b.start();
		// Only test.a is named, so b's entries must stay out of the file.
		this.felix.configureFactory("com.zalnoren.mbs.impl.services.log.FileLogAppenderFactory", "log.dir",
				"target/logs-cm", "log.file.base", "probe", "bundle.symbolicNames", "test.a", "mdcEnabled", "true");
		// The configuration arrives asynchronously, so a is restarted on each poll to log again
		// until the line reaches the file. The line holds the message, then a newline and a tab,
		// then the MDC map starting with caller=test.a.
		Felix.await(() -> {
			a.stop();
			a.start();
			return read(file).contains("slf4j from test.a with 2\n\t{caller=test.a");
		});
		b.stop();
		b.start();
		// b is restarted after a's lines are already in the file.
		assertFalse(read(file).contains("test.b"));
	}

	@Test
	public void groupsFileAppendersWithStrictDefault() throws Exception {
		final File groups = new File("target/it-groups.prs");
		// Two groups separated by a blank line. The second points outside the allowed storage, so
		// it is expected to be refused with a message in Default.log, and its bundle test.b falls
		// back to Default.log.
		Files.write(groups.toPath(), ("log.group.name=Grp\nlog.dir=target/logs-grp\nbundle.symbolicNames=test.a\n\n"
				+ "log.group.name=Out\nlog.dir=../outside-logs\nbundle.symbolicNames=test.b\n").getBytes("UTF-8"));
		final File group = new File("target/logs-grp/Grp.log");
		final File defaults = new File("logs/Default.log");
		group.delete();
		defaults.delete();
		// The bundle reads these while it starts inside withLog. They are cleared right afterwards
		// so later tests in this JVM do not see them.
		System.setProperty("mbs.log.groups.file", groups.getPath());
		System.setProperty("mbs.log.appender.default.strict", "true");
		try {
			this.felix = new Felix().withLog(true);
		} finally {
			System.clearProperty("mbs.log.groups.file");
			System.clearProperty("mbs.log.appender.default.strict");
		}
		this.felix.caller("test.a").start();
		this.felix.caller("test.b").start();
		assertTrue(read(group).contains("info from test.a"));
		assertFalse(read(defaults).contains("test.a"));
		assertTrue(read(defaults).contains("info from test.b"));
		assertTrue(read(defaults).contains("Logs folder outside allowed storage"));
		assertFalse(new File("../outside-logs").exists());
	}
}
