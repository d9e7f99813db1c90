/*
 * One log entry as it passes through the log stack: the OSGi LogEntry data plus the logger name,
 * whether the level was enabled when it was made, and a counter that orders entries made in the
 * same millisecond.
 */
package com.zalnoren.mbs.services.log.spi;

import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;

public class Entry implements LogEntry {

	private static final AtomicLong COUNTER = new AtomicLong();

	private final long counter = COUNTER.incrementAndGet();
	private final String loggerName;
	private final Bundle bundle;
	private final ServiceReference<?> ref;
	private final int level;
	private final String message;
	private final Throwable exception;
	private final boolean levelEnabled;
	private long time = System.currentTimeMillis();

	public Entry(String loggerName, Bundle bundle, ServiceReference<?> ref, int level, String message,
			Throwable exception, boolean levelEnabled) {
		this.loggerName = loggerName;
		this.bundle = bundle;
		this.ref = ref;
		this.level = level;
		this.message = message;
		this.exception = exception;
		this.levelEnabled = levelEnabled;
	}

	public void setTimestamp(long time) {
		this.time = time;
	}

	public long getCounter() {
		return this.counter;
	}

	public String getLoggerName() {
		return this.loggerName;
	}

	public boolean isLevelEnabled() {
		return this.levelEnabled;
	}

	public Bundle getBundle() {
		return this.bundle;
	}

	public ServiceReference getServiceReference() {
		return this.ref;
	}

	public int getLevel() {
		return this.level;
	}

	public String getMessage() {
		return this.message;
	}

	public Throwable getException() {
		return this.exception;
	}

	public long getTime() {
		return this.time;
	}
}
