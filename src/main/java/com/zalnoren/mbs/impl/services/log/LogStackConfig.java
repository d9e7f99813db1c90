/*
 * Acts as a ManagedService registered under its runtime class name as pid. On each update it reads
 * the line-number, thread-name, skip-exception and listener-timeout settings. Each enhance or
 * append call is fanned out to every LogEntryEnhancer or LogEntryAppender currently tracked in the
 * registry. Both fan-outs go through PrivilegedRunner, which calls back into dispatchPrivileged
 * with the ENHANCE or APPEND code. When Activator.resman is set, each plugin runs in its own
 * resource context, and any Throwable it raises is printed and swallowed so the remaining plugins
 * still run. close stops both trackers and unregisters the service.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.mbs.services.log.spi.LogEntryEnhancer;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

public class LogStackConfig extends LogContext implements LogEntryEnhancer, LogEntryAppender, PrivilegedDispatcher {

	public boolean lineNumbersEnabled;
	public boolean threadNamesEnabled;

	/**
	 * Set from the skipExceptions key on each update; false when the key is absent.
	 */
	protected boolean skipExceptions;

	// this is a global parameter, for all loggers in the stack
	public int logListenerTimeout = 10000;

	// we must track services
	private ServiceTracker<LogEntryAppender, LogEntryAppender> appendersTracker;
	private ServiceTracker<LogEntryEnhancer, LogEntryEnhancer> enhancersTracker;
	private ServiceRegistration<ManagedService> reg;

	private static final int APPEND = 1;
	private static final int ENHANCE = 2;

	public LogStackConfig(BundleContext bc) {

		// init the trackers
		this.appendersTracker = new ServiceTracker<>(bc, LogEntryAppender.class, null);
		this.enhancersTracker = new ServiceTracker<>(bc, LogEntryEnhancer.class, null);
		// Opened in the constructor, so services registered before construction are seen as well.
		this.appendersTracker.open();
		this.enhancersTracker.open();

		// init the config service
		final Hashtable<String, Object> properties = new Hashtable<>(2);
		// Uses the runtime class, so a subclass is configured under its own pid.
		properties.put("service.pid", this.getClass().getName());
		this.reg = bc.registerService(ManagedService.class, this, properties);
	}

	public void close() {

		if (null != this.appendersTracker) {
			this.appendersTracker.close();
		}

		if (null != this.enhancersTracker) {
			this.enhancersTracker.close();
		}

		if (null != this.reg) {
			this.reg.unregister();
		}
	}

	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {

		// The base settings are applied first; any key missing from the dictionary resets its
		// field to the default, false or 10000.
		super.updated(properties);

		this.lineNumbersEnabled = Util.getBoolean("lineNumbersEnabled", properties, false);
		this.threadNamesEnabled = Util.getBoolean("threadNamesEnabled", properties, false);
		this.skipExceptions = Util.getBoolean("skipExceptions", properties, false);
		this.logListenerTimeout = Util.getInteger("logListenerTimeout", properties, 10000);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void enhance() {

		try {
			// Any exception from the privileged run is dropped, so enhance never throws one.
			PrivilegedRunner.doPrivileged(null, this, ENHANCE, null);
		} catch (Exception e) {
			// ignored
		}
	}

	private void enhance0() {

		// getServices yields null when nothing is tracked, which the loop condition guards.
		Object[] enhancers = this.enhancersTracker.getServices();

		for (int i = 0; (enhancers != null) && (i < enhancers.length); i++) {
			if (enhancers[i] != null) {

				// switch to the resource context of the enhancer
				String current = null;

				final ResourceManager resman = Activator.resman;

				if (resman != null) {
					// The returned previous context is restored in finally; a null result means
					// there is nothing to restore.
					current = resman.switchToObjectContext(enhancers[i]);
				}

				try {
					((LogEntryEnhancer) enhancers[i]).enhance();

				} catch (Throwable t) {
					// we cannot trust the enhancers not to throw errors
					System.err.println("Enhancer failed: " + t);
				} finally {

					if (current != null) {
						resman.switchToContext(current);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void append(Entry event, Object marker) {

		try {
			// The entry and marker are passed as the first two dispatch arguments; any exception
			// is dropped.
			PrivilegedRunner.doPrivileged(null, this, APPEND, event, marker, null, null);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Protected, so a subclass can change how entries are fanned out to the appenders.
	 */
	protected void append0(Entry event, Object marker) {

		Object[] appenders = this.appendersTracker.getServices();

		for (int i = 0; (appenders != null) && (i < appenders.length); i++) {
			if (appenders[i] != null) {

				// switch to the resource context of the appender
				String current = null;

				final ResourceManager resman = Activator.resman;

				if (resman != null) {
					current = resman.switchToObjectContext(appenders[i]);
				}

				try {
					((LogEntryAppender) appenders[i]).append(event, marker);

				} catch (Throwable t) {
					// we cannot trust the appenders not to throw errors
					System.err.println("Appender failed: " + t);

				} finally {

					if (current != null) {
						resman.switchToContext(current);
					}
				}
			}
		}
	}

	public static final void log(Logger logger, Entry event, boolean exc) {

		final Bundle b = event.getBundle();
		// An entry without a bundle is logged with module id 0.
		final long moduleId = (null != b) ? b.getBundleId() : 0;
		final String message = event.getMessage();
		// When exc is false the exception is dropped even if the entry has one.
		final Throwable t = (exc) ? event.getException() : null;

		logger.log(event.getLevel(), event.getTime(), moduleId, message, t);
	}

	public File[] getLogFiles() throws IOException {

		// Returns null here, so callers must handle the absence of an array.
		return null;
	}

	@Override
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {

		// An unknown code does nothing and returns null.
		switch (type) {
		case APPEND:
			append0((Entry) arg1, arg2);
			break;
		case ENHANCE:
			enhance0();
			break;
		}

		return null;
	}
}
