/*
 * Gives SLF4J one shared binder whose logger factory starts as SimpleLoggerFactory.INSTANCE;
 * because the factory field is public and mutable, getLoggerFactory returns whatever factory was
 * last assigned.
 */
package org.slf4j.impl;

import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLoggerFactory;
import com.zalnoren.mbs.impl.services.slf4j.logger.SimpleLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Simple implementation of {@link LoggerFactoryBinder} that by default returns
 * {@link SimpleLoggerFactory}.
 * 
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

	/**
	 * Declare the version of the SLF4J API this implementation is compiled
	 * against.
	 */
	public static String REQUESTED_API_VERSION = "1.6"; //$NON-NLS-1$
	/**
	 * Built eagerly during class initialization, so getSingleton needs no locking.
	 */
	private static final StaticLoggerBinder INSTANCE = new StaticLoggerBinder();

	public static final StaticLoggerBinder getSingleton() {
		return INSTANCE;
	}

	private StaticLoggerBinder() {
		// just hide the constructor
	}

	public ILoggerFactory factory = SimpleLoggerFactory.INSTANCE;

	public ILoggerFactory getLoggerFactory() {
		return factory;
	}

	/**
	 * Reports the OSGiLoggerFactory class name, whatever factory is currently set.
	 */
	public String getLoggerFactoryClassStr() {
		return OSGiLoggerFactory.class.getName();
	}

}
