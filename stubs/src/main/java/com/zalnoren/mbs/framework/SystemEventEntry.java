/*
 * Stand-in for the mBS framework type: one framework (scope 1), bundle (scope 2) or service
 * (scope 3) event as recorded by the SystemEventsTracker, with the time it was seen.
 */
package com.zalnoren.mbs.framework;

import org.osgi.framework.ServiceReference;

public class SystemEventEntry {

	private final int eventScope;
	private final int eventType;
	private final long bundleId;
	private final Throwable throwable;
	private final ServiceReference<?> serviceReference;
	private final long timestamp = System.currentTimeMillis();

	public SystemEventEntry(int eventScope, int eventType, long bundleId, Throwable throwable,
			ServiceReference<?> serviceReference) {
		this.eventScope = eventScope;
		this.eventType = eventType;
		this.bundleId = bundleId;
		this.throwable = throwable;
		this.serviceReference = serviceReference;
	}

	public int getEventScope() {
		return eventScope;
	}

	public int getEventType() {
		return eventType;
	}

	public long getBundleId() {
		return bundleId;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public ServiceReference<?> getServiceReference() {
		return serviceReference;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
