/*
 * Bundle activator for a log extension, given the stack config and tracker through init, that may
 * wrap the base appender.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import org.osgi.framework.BundleActivator;

public interface LogExtensionActivator extends BundleActivator {

	public void init(LogStackConfig config, LogContextTracker tracker);

	public LogEntryAppender getExtensionAppender(final LogEntryAppender baseAppender);
}
