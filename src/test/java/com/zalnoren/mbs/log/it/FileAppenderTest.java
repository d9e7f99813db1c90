/*
 * Job 5: the file appenders write the entries of their bundles to their own files.
 */
package com.zalnoren.mbs.log.it;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class FileAppenderTest {

	private Felix felix;

	@After
	public void stop() throws Exception {
		this.felix.stop();
	}

	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Test
	public void factoryConfigurationWritesItsBundlesEntriesWithMdc() throws Exception {
		final File file = new File("target/logs-cm/probe.log");
		file.delete();
		this.felix = new Felix().withLog(true);
		final Bundle a = this.felix.caller("test.a");
		final Bundle b = this.felix.caller("test.b");
		b.start();
		this.felix.configureFactory("com.zalnoren.mbs.impl.services.log.FileLogAppenderFactory", "log.dir",
				"target/logs-cm", "log.file.base", "probe", "bundle.symbolicNames", "test.a", "mdcEnabled", "true");
		Felix.await(() -> {
			a.stop();
			a.start();
			return read(file).contains("slf4j from test.a with 2\n\t{caller=test.a");
		});
		b.stop();
		b.start();
		assertFalse(read(file).contains("test.b"));
	}
}
