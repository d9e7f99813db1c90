/*
 * A log entry made through SLF4J: adds the call's marker and a copy of the MDC taken when the
 * entry is made.
 */
package com.zalnoren.mbs.services.slf4j.spi;

import java.util.Collections;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.MDC;
import org.slf4j.Marker;

public class Entry extends com.zalnoren.mbs.services.log.spi.Entry {

	/**
	 * One shared empty immutable map, used when the MDC holds nothing, so getMDCPropertyMap never
	 * returns null.
	 */
	public static final Map<String, String> CACHED_NULL_MAP = Collections.emptyMap();

	private final Marker marker;
	private final Map<String, String> mdc;

	public Entry(String loggerName, Bundle bundle, ServiceReference<?> ref, int level, String message,
			Throwable exception, Marker marker) {
		// Entries made through this constructor count as level-enabled.
		this(loggerName, bundle, ref, level, message, exception, marker, true);
	}

	public Entry(String loggerName, Bundle bundle, ServiceReference<?> ref, int level, String message,
			Throwable exception, Marker marker, boolean levelEnabled) {
		super(loggerName, bundle, ref, level, message, exception, levelEnabled);
		this.marker = marker;
		// Copied on the calling thread when the entry is made, so later MDC changes, such as
		// Caller removing "caller" right after logging, do not show in it.
		final Map<String, String> map = MDC.getCopyOfContextMap();
		this.mdc = (map != null) ? map : CACHED_NULL_MAP;
	}

	public Marker getMarker() {
		return this.marker;
	}

	public Map<String, String> getMDCPropertyMap() {
		return this.mdc;
	}
}
