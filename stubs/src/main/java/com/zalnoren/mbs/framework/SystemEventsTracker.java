/*
 * Stand-in for the mBS framework service: it keeps the framework, bundle and service events seen
 * since it started, so that a log service started later can log them too.
 */
package com.zalnoren.mbs.framework;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

public class SystemEventsTracker implements FrameworkListener, BundleListener, ServiceListener {

	private final List<SystemEventEntry> events = new ArrayList<SystemEventEntry>();

	/**
	 * Returns the events recorded so far, oldest first, and forgets them.
	 */
	public synchronized List<SystemEventEntry> popEvents() {
		List<SystemEventEntry> result = new ArrayList<SystemEventEntry>(events);
		events.clear();
		return result;
	}

	private synchronized void add(SystemEventEntry entry) {
		events.add(entry);
	}

	public void frameworkEvent(FrameworkEvent event) {
		add(new SystemEventEntry(1, event.getType(), event.getBundle().getBundleId(), event.getThrowable(), null));
	}

	public void bundleChanged(BundleEvent event) {
		add(new SystemEventEntry(2, event.getType(), event.getBundle().getBundleId(), null, null));
	}

	public void serviceChanged(ServiceEvent event) {
		add(new SystemEventEntry(3, event.getType(), -1L, null, event.getServiceReference()));
	}
}
