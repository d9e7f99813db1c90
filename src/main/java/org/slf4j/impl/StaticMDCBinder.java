/*
 * Gives SLF4J its MDC adapter, so MDC.put and MDC.getCopyOfContextMap keep the values that the
 * log stack's enhancers put there.
 */
package org.slf4j.impl;

import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.spi.MDCAdapter;

public class StaticMDCBinder {

	private static final StaticMDCBinder SINGLETON = new StaticMDCBinder();

	private StaticMDCBinder() {
		// make sure this class can be constructed only once
	}

	public static StaticMDCBinder getSingleton() {
		return SINGLETON;
	}

	public MDCAdapter getMDCA() {
		return new BasicMDCAdapter();
	}
}
