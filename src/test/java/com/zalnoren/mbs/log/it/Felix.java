/*
 * Test helper: an embedded Felix framework with Felix Config Admin and MetaType, slf4j-api, the stand-in
 * bundle and this bundle, plus small bundles made on the fly around Caller.
 */
package com.zalnoren.mbs.log.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

/**
 * Each instance owns one running framework. A test builds it with the constructor, adds the log
 * bundle with withLog, installs caller bundles and configurations, and reads the results through
 * entries or messages. stop shuts it down and waits up to 10 s.
 */
public class Felix {

	/**
	 * Gives each framework made in this JVM its own storage folder: the first gets target/felix-1,
	 * the next target/felix-2. A framework that is still stopping never shares its cache with a
	 * new one.
	 */
	private static final AtomicInteger RUNS = new AtomicInteger();

	public final Framework framework;
	public final BundleContext context;
	/**
	 * Stays null until withLog installs the bundle.
	 */
	public Bundle log;

	public Felix() throws Exception {
		final Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/felix-" + RUNS.incrementAndGet());
		// onFirstInit empties the storage folder when the framework is first initialized, so no
		// bundles from an earlier run come back.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// The system bundle exports these API packages from the class path. The installed bundles
		// and this test code then share one copy of ConfigurationAdmin, LogReaderService and
		// LogEntry, so the casts in service work.
		config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.log;version=1.3,"
				+ "org.osgi.service.cm;version=1.5,org.osgi.service.metatype;version=1.3");
		this.framework = new FrameworkFactory().newFramework(config);
		this.framework.start();
		this.context = this.framework.getBundleContext();
		for (String jar : new String[] { System.getProperty("stubs.jar"), classpathJar("configadmin"),
				classpathJar("felix.metatype") }) {
			this.context.installBundle(new File(jar).toURI().toString()).start();
		}
	}

	/** Installs this bundle, and starts it when start is true. */
	public Felix withLog(boolean start) throws Exception {
		this.log = this.context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
		// slf4j-api resolves against the binding this bundle exports
		this.context.installBundle(new File(classpathJar("slf4j-api")).toURI().toString()).start();
		// With false, the bundle is installed but not started, which leaves the test free to start
		// it later.
		if (start) {
			this.log.start();
		}
		return this;
	}

	/**
	 * Returns the first class path entry whose file name contains part, so the class path order
	 * decides between several matches; with no match it throws.
	 */
	private static String classpathJar(String part) {
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (new File(path).getName().contains(part)) {
				return path;
			}
		}
		throw new IllegalStateException(part + " not on the class path");
	}

	/** Installs a bundle named bsn whose activator is Caller. */
	public Bundle caller(String bsn) throws Exception {
		// Builds the bundle in memory from a manifest plus the bytes of Caller.class alone. Caller
		// can therefore use only java.* and the three imported packages; any other class it needs,
		// its own inner classes included, is not in the jar.
		final Manifest manifest = new Manifest();
		final Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", bsn);
		main.putValue("Bundle-Activator", Caller.class.getName());
		main.putValue("Import-Package", "org.osgi.framework,org.osgi.service.log,org.slf4j");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the JarOutputStream in the try finishes the archive before toByteArray reads it.
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			final String name = Caller.class.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(name));
			try (InputStream in = Caller.class.getClassLoader().getResourceAsStream(name)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					jar.write(buffer, 0, n);
				}
			}
		}
		// The bsn also serves as the location, so installing the same bsn again gives back the
		// bundle already installed. The bundle is not started here.
		return this.context.installBundle(bsn, new ByteArrayInputStream(bytes.toByteArray()));
	}

	public <T> T service(Class<T> type) {
		return this.context.getService(this.context.getServiceReference(type));
	}

	/**
	 * A null location leaves the configuration unbound, so Config Admin hands it to the bundle
	 * whose ManagedService has this pid. Delivery is asynchronous, which is why tests poll with
	 * await after it.
	 */
	public void configure(String pid, Object... keyValues) throws Exception {
		service(ConfigurationAdmin.class).getConfiguration(pid, null).update(props(keyValues));
	}

	/**
	 * Every call creates a new factory configuration with its own generated pid, so two calls make
	 * two appenders.
	 */
	public void configureFactory(String factoryPid, Object... keyValues) throws Exception {
		service(ConfigurationAdmin.class).createFactoryConfiguration(factoryPid, null).update(props(keyValues));
	}

	/**
	 * Reads the arguments as key, value pairs: ("level", 4) gives {level=4}. An odd count throws
	 * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a null value
	 * is rejected by Hashtable.
	 */
	private static Hashtable<String, Object> props(Object... keyValues) {
		final Hashtable<String, Object> props = new Hashtable<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			props.put((String) keyValues[i], keyValues[i + 1]);
		}
		return props;
	}

	public List<LogEntry> entries() {
		return Collections.list(service(LogReaderService.class).getLog());
	}

	/** The messages of the reader's entries of bundle b, newest first. */
	public List<String> messages(Bundle b) {
		final List<String> result = new ArrayList<>();
		for (LogEntry entry : entries()) {
			// Matches by bundle id rather than by object, and skips entries that have no bundle.
			if (entry.getBundle() != null && entry.getBundle().getBundleId() == b.getBundleId()) {
				result.add(entry.getMessage());
			}
		}
		return result;
	}

	/**
	 * Polls every 50 ms for about 10 s. The condition is checked before each timeout test, and an
	 * exception it throws ends the wait at once.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Framework.stop returns before the stop completes. waitForStop blocks for at most 10 s, and
	 * its result is ignored.
	 */
	public void stop() throws Exception {
		this.framework.stop();
		this.framework.waitForStop(10000);
	}
}
