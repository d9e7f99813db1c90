/*
 * Registers the LogReaderService, one reader per bundle, and keeps the last entries that the log
 * stack appends to it. getLog gives them newest first. Each entry is handed to the listeners on a
 * Worker thread, and a listener that runs longer than logListenerTimeout is reported and left
 * behind, so the others still get their entries.
 */
package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.impl.services.log.LogEntryComparator;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.Worker;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

public class LogReaderFactory implements ServiceFactory<LogReaderService> {

	/**
	 * Entries beyond this count are dropped, oldest first.
	 */
	private static final int HISTORY_SIZE = 100;

	private final LogStackConfig config;
	private final LinkedList<LogEntry> history = new LinkedList<>();
	/**
	 * The listeners of all bundles; copy-on-write, so append can iterate while readers add or
	 * remove listeners.
	 */
	private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
	private final Worker worker = new Worker(10000, "Log listeners");
	private ServiceRegistration<LogEntryAppender> appenderReg;
	private ServiceRegistration<LogReaderService> readerReg;

	public LogReaderFactory(BundleContext context, LogStackConfig config) {
		this.config = config;
		// a separate object, since the framework would treat this ServiceFactory as one
		this.appenderReg = context.registerService(LogEntryAppender.class, new LogEntryAppender() {

			public void append(Entry event, Object marker) {
				LogReaderFactory.this.append(event);
			}

			public File[] getLogFiles() throws IOException {
				return null;
			}
		}, null);
		this.readerReg = context.registerService(LogReaderService.class, this, null);
	}

	public void close() {

		// The reader goes first, then the appender, so no new entries arrive; the worker is
		// disposed last.
		this.readerReg.unregister();
		this.appenderReg.unregister();
		this.worker.dispose();
	}

	void append(final Entry event) {

		// Only entries whose level was enabled are kept or handed to listeners.
		if (!event.isLevelEnabled()) {
			return;
		}
		synchronized (this.history) {
			// Newest at the front; the 101st entry removes the oldest, so at most 100 are kept.
			this.history.addFirst(event);
			if (this.history.size() > HISTORY_SIZE) {
				this.history.removeLast();
			}
		}
		this.worker.checkTimeout();
		for (final LogListener listener : this.listeners) {
			// One job per listener and entry, each with its own timeout and error report naming
			// that listener.
			this.worker.add(new Worker.Job() {

				public long getTimeout() {
					// Read from config each time it is asked, not fixed when the job is made.
					return LogReaderFactory.this.config.logListenerTimeout;
				}

				public void run() {
					listener.logged(event);
				}

				public void onTimeout(long timeSpend) {
					System.err.println("Log listener " + listener + " timed out after " + timeSpend + " ms");
				}

				public void onError(Throwable error) {
					System.err.println("Log listener " + listener + " failed: " + error);
				}
			});
		}
	}

	@Override
	public LogReaderService getService(Bundle bundle, ServiceRegistration<LogReaderService> registration) {
		// Each bundle that gets the service gets its own Reader, which records the listeners it
		// adds.
		return new Reader();
	}

	@Override
	public void ungetService(Bundle bundle, ServiceRegistration<LogReaderService> registration,
			LogReaderService service) {
		// When a bundle releases the service, the listeners it added stop receiving entries.
		this.listeners.removeAll(((Reader) service).own);
	}

	private class Reader implements LogReaderService {

		final CopyOnWriteArrayList<LogListener> own = new CopyOnWriteArrayList<>();

		public void addLogListener(LogListener listener) {
			// addIfAbsent, so a listener added twice by one bundle is called once per entry;
			// removeLogListener removes only listeners this reader added.
			if (this.own.addIfAbsent(listener)) {
				LogReaderFactory.this.listeners.add(listener);
			}
		}

		public void removeLogListener(LogListener listener) {
			if (this.own.remove(listener)) {
				LogReaderFactory.this.listeners.remove(listener);
			}
		}

		public Enumeration getLog() {
			final List<LogEntry> copy;
			synchronized (LogReaderFactory.this.history) {
				// Copied under the lock, so sorting does not hold up append.
				copy = new ArrayList<>(LogReaderFactory.this.history);
			}
			Collections.sort(copy, LogEntryComparator.SINGLETON);
			return Collections.enumeration(copy);
		}
	}
}
