/*
 * Gives SLF4J one shared marker binder that hands every caller the same BasicMarkerFactory,
 * created along with the binder, so all callers draw markers from one factory.
 */
package org.slf4j.impl;

import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.spi.MarkerFactoryBinder;

/**
 * The binding of {@link IMarkerFactory} class with an actual instance of
 * {@link IMarkerFactory} is performed using information returned by this class.
 */
public class StaticMarkerBinder implements MarkerFactoryBinder {

	/**
	 * The unique instance of this class.
	 */
	public static final StaticMarkerBinder SINGLETON = new StaticMarkerBinder();

	private StaticMarkerBinder() {
		// make sure this class can be constructed only once
	}

	/**
	 * Private and never reassigned, so unlike the logger binder's factory it cannot be swapped at
	 * runtime.
	 */
	private IMarkerFactory mf = new BasicMarkerFactory();

	public IMarkerFactory getMarkerFactory() {
		return mf;
	}

	/**
	 * Currently, this returns <code>org.slf4j.helpers.BasicMarkerFactory</code>.
	 */
	public String getMarkerFactoryClassStr() {
		return BasicMarkerFactory.class.getName();
	}
}
